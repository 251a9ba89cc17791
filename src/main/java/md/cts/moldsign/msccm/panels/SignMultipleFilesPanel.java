/*
 * Collects a list of file paths without duplicates and signs them one after another through
 * SignFileClient on a SwingWorker, while ProgressBarDialog shows progress and the final report. A
 * path ending in .pdf, in any case, goes through the PDF POST and GET pair and reports the signed
 * file. Any other path goes through the file POST and GET pair and reports the first signature
 * file returned. The first POST that yields a job supplies a PIN session id that later POSTs
 * reuse. A failure on one file is written into the report and the loop goes on to the next file.
 */
package md.cts.moldsign.msccm.panels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.I18n;
import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

/**
 * Tab for signing several files in one go: PDFs become signed PDFs, other files get an XML
 * signature file. All requests share the card's PIN session that the first one opens.
 */
public class SignMultipleFilesPanel extends javax.swing.JPanel implements TabPanel {

  // Bundle used for translations
  private final java.util.ResourceBundle resource =
      java.util.ResourceBundle.getBundle("translations");

  /**
   * Backs jlFiles. addFile keeps each path in it at most once, and the Sign handler copies it
   * before the worker starts.
   */
  private final javax.swing.DefaultListModel<String> files = new javax.swing.DefaultListModel<>();
  private javax.swing.JList<String> jlFiles;

  public SignMultipleFilesPanel() {
    initComponents();
  }

  /**
   * Lays out a bordered panel with the file list in a scroll pane, Add and Remove beside it, and
   * Sign below a separator; texts come from the translations bundle and each button is wired to
   * its handler here.
   */
  private void initComponents() {
    var jPanel1 = new javax.swing.JPanel();
    var jLabel1 = new javax.swing.JLabel();
    jlFiles = new javax.swing.JList<>(files);
    var jScrollPane1 = new javax.swing.JScrollPane(jlFiles);
    var btnAdd = new javax.swing.JButton();
    var btnRemove = new javax.swing.JButton();
    var btnSign = new javax.swing.JButton();
    var jSeparator1 = new javax.swing.JSeparator();

    java.util.ResourceBundle bundle =
        java.util.ResourceBundle.getBundle("translations"); // NOI18N
    jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
        bundle.getString("sign.title.border"),
        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
        new java.awt.Color(0, 0, 0)));

    jLabel1.setText(bundle.getString("sign.lbl.files")); // NOI18N

    btnAdd.setText(bundle.getString("sign.btn.add")); // NOI18N
    btnAdd.addActionListener(this::btnAddActionPerformed);

    btnRemove.setText(bundle.getString("sign.btn.remove")); // NOI18N
    btnRemove.addActionListener(this::btnRemoveActionPerformed);

    btnSign.setText(bundle.getString("sign.btn.sign")); // NOI18N
    btnSign.addActionListener(this::btnSignActionPerformed);

    var jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addComponent(jLabel1)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                        .addComponent(btnAdd, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnRemove, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addGroup(Alignment.TRAILING,
                    jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE).addComponent(btnSign))
                .addComponent(jSeparator1))
            .addContainerGap()));
    // The list's scroll pane has a preferred height of 200 and takes any extra height, while the
    // buttons keep their preferred heights.
    jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap()
            .addComponent(jLabel1)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(btnAdd)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnRemove)))
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE,
                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(btnSign)));

    var layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
        .addGroup(layout.createSequentialGroup().addContainerGap()
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE,
                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap()));
    layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
        .addGroup(layout.createSequentialGroup().addContainerGap()
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE,
                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap()));
  }

  /**
   * Stops with an error box when the list is empty; otherwise ProgressBarDialog is given a worker
   * over a copy of the list, and the dialog shows its progress and result.
   */
  private void btnSignActionPerformed(java.awt.event.ActionEvent evt) {
    if (files.isEmpty()) {
      javax.swing.JOptionPane.showMessageDialog(this,
          resource.getString("sign.err_msg.please_add_files"),
          resource.getString("sign.err_msg.please_add_files"),
          javax.swing.JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Taken on the event thread, so the worker signs the list as it was when Sign was clicked.
    final List<String> toSign = new ArrayList<>(Collections.list(files.elements()));
    SwingWorker<ProgressBarModel, String> worker =
        new SwingWorker<>() {

          @Override
          protected ProgressBarModel doInBackground() {
            var sfc = new SignFileClient();
            // The first request opens the card's PIN session; its id goes with the next ones,
            // and every GET but the last keeps it open.
            String pinSessionId = null;
            var message = new StringBuilder();
            var allSigned = true;

            for (int i = 0; i < toSign.size(); i++) {
              var file = toSign.get(i);
              // keepPin is false only for the last file: with three files, i = 0 and 1 give true
              // and i = 2 gives false, so the session closes with the last GET.
              var keepPin = i < toSign.size() - 1;
              firePropertyChange("currentOperation", null, I18n.t("sign.progress.signing", file));

              String written = null;
              // Starts as the generic failure text and is replaced only when the client throws
              // ServerException; a null job or a null response keeps the generic text.
              String error = resource.getString("sign.err_msg.sign_failed");
              try {
                if (file.toLowerCase().endsWith(".pdf")) {
                  var spim = new SignPdfInputModel();
                  spim.setOriginalFile(file);
                  var job = sfc.signPdfPost(spim, pinSessionId);
                  if (job != null) {
                    // Only a POST that returns a job can set the session id; if the first file
                    // fails before a job exists, the next file's POST goes out with null as its
                    // session id.
                    if (pinSessionId == null) {
                      pinSessionId = job.sessionId();
                    }
                    SignPdfResponseModel sprm = sfc.signPdfGet(job.location(), keepPin);
                    if (sprm != null) {
                      written = sprm.getSignedFile();
                    }
                  }
                } else {
                  var sfim = new SignFileInputModel();
                  sfim.setFilesToSign(List.of(file));
                  var job = sfc.signFilePost(sfim, pinSessionId);
                  if (job != null) {
                    if (pinSessionId == null) {
                      pinSessionId = job.sessionId();
                    }
                    XadesSignatureModelContainer xsmc = sfc.signFileGet(job.location(), keepPin);
                    // A response with no signatures counts as a failure for this file; with
                    // several, only the first one's file is reported.
                    if (xsmc != null && xsmc.getSignatures() != null
                        && !xsmc.getSignatures().isEmpty()) {
                      written = xsmc.getSignatures().get(0).getSignatureFile();
                    }
                  }
                }
              } catch (ServerException ex) {
                error = ex.describe();
              }

              // Each file adds one result line, or two when it failed, the second being the error
              // text.
              if (written != null) {
                message.append(I18n.t("sign.result.signed", file, written));
              } else {
                allSigned = false;
                message.append(I18n.t("sign.result.failed", file)).append('\n').append(error);
              }
              message.append('\n');
              // Integer percent of files done: with 3 files progress goes 33, 66, 100.
              this.setProgress((i + 1) * 100 / toSign.size());
            }
            // trim drops the newline after the last entry; status is 1 only if every file produced
            // a written path.
            return new ProgressBarModel(message.toString().trim(), allSigned ? 1 : 0);
          }
        };

    var pbd = new ProgressBarDialog(worker);
    pbd.setLocationRelativeTo(this);
    pbd.setVisible(true);
  }

  /**
   * Every chosen file goes through addFile, so paths already listed are skipped.
   */
  private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {
    var jfc = new javax.swing.JFileChooser();
    jfc.setMultiSelectionEnabled(true);
    var result = jfc.showOpenDialog(this);
    if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
      for (var file : jfc.getSelectedFiles()) {
        addFile(file.toString());
      }
    }
  }

  private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {
    var selected = jlFiles.getSelectedIndices();
    // From the last down, so the indices still to remove stay in place.
    for (int i = selected.length - 1; i >= 0; i--) {
      // With rows 1 and 3 selected, row 3 is removed first; removing row 1 first would have
      // shifted the old row 3 to index 2.
      files.remove(selected[i]);
    }
  }

  private void addFile(String fileName) {
    if (!files.contains(fileName)) {
      files.addElement(fileName);
    }
  }

  /**
   * The action is not used here: the file is added to the list unless it is already there.
   */
  @Override
  public void setSelectedFile(String action, String fileName) {
    addFile(fileName);
  }
}
