/*
 * Verifies files and lists or deletes the signatures in a signature file. Verify chooses by path.
 * A name ending in .pdf is opened with PdfFile and, if it has a signature, shown in SigInfoDialog
 * on the event thread. Any other path goes to VerifyFileClient on a SwingWorker, and the verdict
 * for each signature is reported through ProgressBarDialog. List and Delete both run a
 * SignaturesWorker, whose done() replaces the shown rows with the signatures the service returned.
 * The signatures list and the list model are filled together, so a selected row maps to its
 * XadesSignatureModel.
 */
package md.cts.moldsign.msccm.panels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;

import md.cts.moldsign.ghesar.PdfFile;
import md.cts.moldsign.ghesar.SigInfoDialog;
import md.cts.moldsign.msccm.I18n;
import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.msccm.rest.clients.VerifyFileClient;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab for verifying a file. A PDF opens the signature dialog; any other file is taken as a
 * signature file, whose signatures are verified, listed and deleted through the service on a
 * SwingWorker.
 */
public class SignatureInfoPanel extends javax.swing.JPanel implements TabPanel {

  private static final Logger logger = LoggerFactory.getLogger(SignatureInfoPanel.class);

  // Bundle used for translations
  private final java.util.ResourceBundle resource =
      java.util.ResourceBundle.getBundle("translations");

  /**
   * Parent window for SigInfoDialog.
   */
  private final java.awt.Window owner;
  private javax.swing.JTextField jtfFilePath;
  private javax.swing.JList<String> lstSignatures;
  /**
   * Rows shown in lstSignatures; they change only in SignaturesWorker.done, together with
   * signatures.
   */
  private final javax.swing.DefaultListModel<String> signatureTexts =
      new javax.swing.DefaultListModel<>();
  // The signatures behind the rows of lstSignatures, in the same order.
  private final List<XadesSignatureModel> signatures = new ArrayList<>();

  public SignatureInfoPanel(java.awt.Window owner) {
    this.owner = owner;
    initComponents();
  }

  /**
   * Lays out the path field with Browse, then Verify, a separator, the signatures list, and List
   * and Delete; texts come from the translations bundle and each button is wired to its handler
   * here.
   */
  private void initComponents() {
    var jPanel1 = new javax.swing.JPanel();
    var jLabel1 = new javax.swing.JLabel();
    jtfFilePath = new javax.swing.JTextField();
    var btnBrowse = new javax.swing.JButton();
    var btnVerify = new javax.swing.JButton();
    var jSeparator1 = new javax.swing.JSeparator();
    var jLabel2 = new javax.swing.JLabel();
    lstSignatures = new javax.swing.JList<>(signatureTexts);
    var jScrollPane1 = new javax.swing.JScrollPane(lstSignatures);
    var btnList = new javax.swing.JButton();
    var btnDelete = new javax.swing.JButton();

    java.util.ResourceBundle bundle =
        java.util.ResourceBundle.getBundle("translations"); // NOI18N
    jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
        bundle.getString("verify.title.border"),
        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
        new java.awt.Color(0, 0, 0)));

    jLabel1.setText(bundle.getString("verify.lbl.file")); // NOI18N

    btnBrowse.setText(bundle.getString("btn.browse")); // NOI18N
    btnBrowse.addActionListener(this::btnBrowseActionPerformed);

    btnVerify.setText(bundle.getString("verify.btn.verify")); // NOI18N
    btnVerify.addActionListener(this::btnVerifyActionPerformed);

    jLabel2.setText(bundle.getString("verify.lbl.signatures")); // NOI18N

    // Delete acts on one signature, so only one row can be selected.
    lstSignatures.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

    btnList.setText(bundle.getString("verify.btn.list")); // NOI18N
    btnList.addActionListener(this::btnListActionPerformed);

    btnDelete.setText(bundle.getString("btn.delete")); // NOI18N
    btnDelete.addActionListener(this::btnDeleteActionPerformed);

    var jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jLabel1)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jtfFilePath)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnBrowse))
                .addGroup(Alignment.TRAILING,
                    jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE).addComponent(btnVerify))
                .addComponent(jSeparator1)
                .addComponent(jLabel2)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(Alignment.TRAILING,
                    jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE).addComponent(btnList)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnDelete)))
            .addContainerGap()));
    jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(jLabel1).addComponent(jtfFilePath,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addComponent(btnBrowse))
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(btnVerify)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE,
                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(jLabel2)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(btnList).addComponent(btnDelete))
            .addContainerGap()));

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
   * A blank path stops with a message and no request; the .pdf test ignores case, so report.PDF
   * goes to verifyPdf too.
   */
  private void btnVerifyActionPerformed(java.awt.event.ActionEvent evt) {
    final String fileName = jtfFilePath.getText();
    if (fileName.isBlank()) {
      showError(resource.getString("verify.err_msg.select_file"));
    } else if (fileName.toLowerCase().endsWith(".pdf")) {
      verifyPdf(fileName);
    } else {
      verifySignatureFile(fileName);
    }
  }

  /**
   * Runs on the event thread, with no worker. The PdfFile is closed in finally on every path,
   * including when open throws.
   */
  private void verifyPdf(String fileName) {
    var pdfFile = new PdfFile();
    try {
      pdfFile.open(fileName);
      if (pdfFile.hasSignature()) {
        SigInfoDialog.show(owner, pdfFile);
      } else {
        showError(resource.getString("verify.err_msg.no_signatures"));
      }
    } catch (IOException | RuntimeException ex) {
      // OpenPDF reports some damaged files with unchecked exceptions.
      logger.warn("Cannot read {}", fileName, ex);
      // String.valueOf turns a null exception message into the text null before it is placed in
      // the message.
      showError(I18n.t("verify.err_msg.cannot_read", String.valueOf(ex.getMessage())));
    } finally {
      pdfFile.close();
    }
  }

  /**
   * POSTs the file to the verify service, then fetches the result from the returned URI. A null
   * URI, a ServerException, a null response or null signatures each end as a failure with status
   * 0. An empty list also gives status 0, with its own text.
   */
  private void verifySignatureFile(String fileName) {
    SwingWorker<ProgressBarModel, String> worker = new SwingWorker<>() {

      @Override
      protected ProgressBarModel doInBackground() {
        firePropertyChange("currentOperation", null,
            resource.getString("verify.file.verifying"));
        var vsfim = new VerifySignedFileInputModel();
        vsfim.setSignedFiles(List.of(fileName));
        var vfc = new VerifyFileClient();
        var uri = vfc.verifySignedFilePost(vsfim);
        if (uri == null) {
          return new ProgressBarModel(resource.getString("sign.err_msg.sign_failed"), 0);
        }
        VerifySignedFileResponseModel vsfrm;
        try {
          vsfrm = vfc.verifySignedFileGet(uri);
        } catch (ServerException ex) {
          return new ProgressBarModel(
              resource.getString("sign.err_msg.sign_failed") + "\n" + ex.describe(), 0);
        }
        if (vsfrm == null || vsfrm.getSignatures() == null) {
          return new ProgressBarModel(resource.getString("sign.err_msg.sign_failed"), 0);
        }
        if (vsfrm.getSignatures().isEmpty()) {
          return new ProgressBarModel(resource.getString("verify.file.none"), 0);
        }
        var sb = new StringBuilder();
        boolean allValid = true;
        for (XadesSignatureModel sig : vsfrm.getSignatures()) {
          // Once any signature is invalid the flag stays false: valid, invalid, valid gives false.
          allValid &= sig.isValid();
          sb.append(I18n.t("verify.file.signature", sig.getSigner(), sig.getSigningTime(),
              sig.getSignedFile(), resource.getString(
                  sig.isValid() ? "verify.file.valid" : "verify.file.invalid"))).append('\n');
        }
        // Progress is set only when a result is reached, so every early return leaves the bar
        // where it was.
        this.setProgress(100);
        // Every signature is listed either way; the dialog shows the text as a failure when one
        // of them is invalid.
        return new ProgressBarModel(sb.toString().trim(), allValid ? 1 : 0);
      }
    };
    showProgress(worker);
  }

  /**
   * A blank path stops with a message; otherwise the worker asks SignaturesClient for the
   * signatures in that file and, on success, replaces the shown list.
   */
  private void btnListActionPerformed(java.awt.event.ActionEvent evt) {
    final String fileName = jtfFilePath.getText();
    if (fileName.isBlank()) {
      showError(resource.getString("verify.err_msg.select_file"));
      return;
    }
    showProgress(new SignaturesWorker(resource.getString("verify.list.loading")) {
      @Override
      protected XadesSignatureModelContainer fetch() throws ServerException {
        var gsfim = new GetSignatureFileInputModel();
        gsfim.setSignatureFile(fileName);
        var sc = new SignaturesClient();
        var uri = sc.getSignatureInfo(gsfim);
        // A null URI from the first call becomes a null container, which doInBackground reports as
        // a failure.
        return uri == null ? null : sc.signatureFileResult(uri);
      }

      @Override
      protected String success(int count) {
        return I18n.t("verify.list.count", count);
      }
    });
  }

  /**
   * The selected row indexes signatures directly, which holds because done() fills both lists in
   * the same order.
   */
  private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {
    final int row = lstSignatures.getSelectedIndex();
    if (row < 0) {
      showError(resource.getString("verify.err_msg.select_signature"));
      return;
    }
    final XadesSignatureModel sig = signatures.get(row);
    var answer = javax.swing.JOptionPane.showConfirmDialog(this,
        I18n.t("verify.delete.confirm", sig.getSigner(), sig.getSigningTime()),
        resource.getString("application.name"), javax.swing.JOptionPane.YES_NO_OPTION);
    if (answer != javax.swing.JOptionPane.YES_OPTION) {
      return;
    }
    // Uses the file the signature model names when it has one, and otherwise the path currently in
    // the field.
    final String signatureFile =
        sig.getSignatureFile() != null ? sig.getSignatureFile() : jtfFilePath.getText();
    showProgress(new SignaturesWorker(resource.getString("verify.delete.deleting")) {
      @Override
      protected XadesSignatureModelContainer fetch() throws ServerException {
        var dsim = new DeleteSignatureInputModel();
        dsim.setSignatureFile(signatureFile);
        // The request names the signature by id within that file; the container in the result
        // replaces the shown list through done().
        dsim.setSignatureId(sig.getId());
        var sc = new SignaturesClient();
        var uri = sc.deleteSignature(dsim);
        return uri == null ? null : sc.deleteSignatureResult(uri);
      }

      @Override
      protected String success(int count) {
        return I18n.t("verify.delete.done", count);
      }
    });
  }

  /**
   * Fetches the signatures of a signature file in the background and shows them in the list when
   * it is done.
   */
  private abstract class SignaturesWorker extends SwingWorker<ProgressBarModel, String> {

    /**
     * Base for the List and Delete workers. A subclass supplies fetch, which makes the request,
     * and success, the heading built from the signature count. doInBackground turns the outcome
     * into a ProgressBarModel, and done() shows the signatures.
     */
    private final String operation;
    // Set by doInBackground, read by done() on the event thread.
    private volatile List<XadesSignatureModel> result;

    SignaturesWorker(String operation) {
      this.operation = operation;
    }

    protected abstract XadesSignatureModelContainer fetch() throws ServerException;

    protected abstract String success(int count);

    @Override
    protected ProgressBarModel doInBackground() {
      firePropertyChange("currentOperation", null, operation);
      XadesSignatureModelContainer container;
      try {
        container = fetch();
      } catch (ServerException ex) {
        return new ProgressBarModel(
            resource.getString("sign.err_msg.sign_failed") + "\n" + ex.describe(), 0);
      }
      if (container == null || container.getSignatures() == null) {
        return new ProgressBarModel(resource.getString("sign.err_msg.sign_failed"), 0);
      }
      // Set before the text is built, so done() finds the list whenever a success model was
      // returned.
      result = container.getSignatures();
      this.setProgress(100);
      var sb = new StringBuilder(success(result.size()));
      for (XadesSignatureModel sig : result) {
        sb.append('\n').append(describe(sig));
      }
      return new ProgressBarModel(sb.toString(), 1);
    }

    @Override
    protected void done() {
      // A failed request leaves the list as it was.
      if (result != null) {
        signatures.clear();
        signatures.addAll(result);
        signatureTexts.clear();
        for (XadesSignatureModel sig : result) {
          signatureTexts.addElement(describe(sig));
        }
      }
    }
  }

  /**
   * The same line format serves the list rows and the worker's report text.
   */
  private static String describe(XadesSignatureModel sig) {
    return I18n.t("verify.list.signature", sig.getSigner(), sig.getSigningTime(),
        sig.getSignedFile());
  }

  /**
   * Shared by all three workers; ProgressBarDialog is given the worker and shows its progress and
   * result.
   */
  private void showProgress(SwingWorker<ProgressBarModel, String> worker) {
    var pbd = new ProgressBarDialog(worker);
    pbd.setLocationRelativeTo(this);
    pbd.setVisible(true);
  }

  private void showError(String message) {
    javax.swing.JOptionPane.showMessageDialog(this, message,
        resource.getString("application.name"), javax.swing.JOptionPane.ERROR_MESSAGE);
  }

  private void btnBrowseActionPerformed(java.awt.event.ActionEvent evt) {
    var jfc = new javax.swing.JFileChooser();
    var result = jfc.showOpenDialog(this);
    if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
      jtfFilePath.setText(jfc.getSelectedFile().toString());
    }
  }

  /**
   * The action is not used; only the path field is filled, and nothing is verified until Verify is
   * pressed.
   */
  @Override
  public void setSelectedFile(String action, String fileName) {
    jtfFilePath.setText(fileName);
  }
}
