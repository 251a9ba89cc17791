/*
 * Swing tab that lets the user pick a file and a wiping method, then sends a delete request from a
 * background worker. The constructor builds the layout and then puts the four radio buttons in one
 * group with Gutmann selected. The retry-count field is enabled only while the pseudo-random
 * option is selected. On Delete, a SwingWorker fills a SafeDeleteInputModel with the path and the
 * chosen button's component name as the algorithm. For pseudo-random it also adds the parsed retry
 * count. The worker posts the model through SafeDeleteClient, fetches the result from the returned
 * URI, and returns a ProgressBarModel to the ProgressBarDialog it is given. The host can prefill
 * the path through setSelectedFile.
 */
package md.cts.moldsign.msccm.panels.tabs;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SafeDeleteClient;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;

public class SafeDeletePanel extends javax.swing.JPanel implements TabPanel {

  // Bundle used for translations
  private final java.util.ResourceBundle resource =
      java.util.ResourceBundle.getBundle("translations");

  private javax.swing.JTextField jtfFilePath;
  private javax.swing.JTextField jtfNbrRandomAttempts;
  /**
   * Each radio button's component name, not its visible text, is the algorithm value sent in the
   * request, so renaming a button changes what the server receives.
   */
  private javax.swing.JRadioButton rbtnDod3;
  private javax.swing.JRadioButton rbtnDod7;
  private javax.swing.JRadioButton rbtnPRN;
  private javax.swing.JRadioButton rbtnPeterGutmann;

  public SafeDeletePanel() {
    initComponents();
    initRadioButtons();
  }

  /**
   * Builds a titled outer panel that holds the file row, an inner titled panel with the algorithm
   * choices, a separator and the delete button, all laid out with GroupLayout. Only the text
   * fields and radio buttons are kept as fields. Labels, buttons and panels stay local because
   * they are reached only through the layout and their listeners.
   */
  private void initComponents() {
    var jPanel1 = new javax.swing.JPanel();
    var jLabel1 = new javax.swing.JLabel();
    jtfFilePath = new javax.swing.JTextField();
    var btnBrowse = new javax.swing.JButton();
    var jPanel2 = new javax.swing.JPanel();
    rbtnPeterGutmann = new javax.swing.JRadioButton();
    rbtnDod3 = new javax.swing.JRadioButton();
    rbtnDod7 = new javax.swing.JRadioButton();
    rbtnPRN = new javax.swing.JRadioButton();
    jtfNbrRandomAttempts = new javax.swing.JTextField();
    var jLabel2 = new javax.swing.JLabel();
    var btnDelete = new javax.swing.JButton();
    var jSeparator1 = new javax.swing.JSeparator();

    java.util.ResourceBundle bundle =
        java.util.ResourceBundle.getBundle("translations"); // NOI18N
    jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
        bundle.getString("safedelete.title.border"),
        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
        new java.awt.Color(0, 0, 0)));

    jLabel1.setText(bundle.getString("lbl.selectFileToDelete")); // NOI18N

    btnBrowse.setText(bundle.getString("btn.browse")); // NOI18N
    btnBrowse.addActionListener(this::btnBrowseActionPerformed);

    jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
        bundle.getString("title.border.selectTypeOfDeletion"),
        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
        new java.awt.Color(0, 0, 0)));

    rbtnPeterGutmann.setText("Peter Gutmann");
    rbtnPeterGutmann.setName("PeterGutmann");

    rbtnDod3.setText("DoD3");
    rbtnDod3.setName("DoD3");

    rbtnDod7.setText("DoD7");
    rbtnDod7.setName("DoD7");

    rbtnPRN.setText("Pseudo Random Number -  ");
    rbtnPRN.setName("PseudoRandomNumber");
    // Only the PRN button has an item listener. Because the buttons share a ButtonGroup, choosing
    // any other option deselects PRN and fires this listener, which disables the count field
    // again.
    rbtnPRN.addItemListener(this::onItemStateChange);

    // Starts disabled to match the default Gutmann selection made in initRadioButtons.
    jtfNbrRandomAttempts.setEnabled(false);

    jLabel2.setText(bundle.getString("lbl.nbrRandomAttempts")); // NOI18N

    // The three fixed methods are stacked vertically; below them the PRN button, its label and a
    // count field 67 pixels wide share one baseline row.
    var jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel2Layout.createSequentialGroup().addContainerGap()
            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addComponent(rbtnPRN)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jLabel2)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jtfNbrRandomAttempts,
                        GroupLayout.PREFERRED_SIZE, 67,
                        GroupLayout.PREFERRED_SIZE))
                .addComponent(rbtnPeterGutmann).addComponent(rbtnDod3)
                .addComponent(rbtnDod7))
            .addContainerGap(147, Short.MAX_VALUE)));
    jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel2Layout.createSequentialGroup()
            .addComponent(rbtnPeterGutmann)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(rbtnDod3).addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(rbtnDod7)
            .addPreferredGap(ComponentPlacement.RELATED, 3, Short.MAX_VALUE)
            .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(jtfNbrRandomAttempts,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel2).addComponent(rbtnPRN))));

    btnDelete.setText(bundle.getString("btn.delete")); // NOI18N
    btnDelete.addActionListener(this::btnDeleteActionPerformed);

    // The path row sits at the top, then the algorithm panel, then a stretchable gap of at least
    // 70, the separator and a right-aligned delete button.
    var jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(Alignment.TRAILING,
                    jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE).addComponent(btnDelete))
                .addGroup(Alignment.TRAILING, jPanel1Layout
                    .createSequentialGroup().addComponent(jLabel1)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(jtfFilePath).addPreferredGap(
                        ComponentPlacement.RELATED)
                    .addComponent(btnBrowse))
                .addComponent(jSeparator1))
            .addContainerGap()));
    jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap()
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(jLabel1).addComponent(jtfFilePath,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addComponent(btnBrowse)).addPreferredGap(
                ComponentPlacement.UNRELATED)
            .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE,
                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED, 70, Short.MAX_VALUE)
            .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE,
                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(btnDelete)));

    // The outer panel fills the tab, inset by container gaps on every side.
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

  private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {
    // Only an exactly empty path is rejected here; a path of spaces passes on to the request. The
    // same text serves as both dialog message and title.
    if ("".equals(jtfFilePath.getText())) {
      javax.swing.JOptionPane.showMessageDialog(this,
          resource.getString("delete.err_msg.please_select_file_to_delete"),
          resource.getString("delete.err_msg.please_select_file_to_delete"),
          javax.swing.JOptionPane.ERROR_MESSAGE);
      jtfFilePath.requestFocus();
    } else {
      // The worker returns a ProgressBarModel with a message and a status: 1 on success, 0 on
      // every failure path.
      SwingWorker<ProgressBarModel, String> worker =
          new SwingWorker<>() {

            @Override
            protected ProgressBarModel doInBackground() {
              // Each step's text is published as a "currentOperation" property change for the
              // worker's listeners.
              firePropertyChange("currentOperation", null,
                  resource.getString("delete.progress.setting_params"));

              var sdim = new SafeDeleteInputModel();
              sdim.setFile(jtfFilePath.getText());

              // The button group keeps one option selected, so exactly one of these checks sets
              // the algorithm.
              if (rbtnPeterGutmann.isSelected()) {
                sdim.setAlgorithm(rbtnPeterGutmann.getName());
              }

              if (rbtnDod3.isSelected()) {
                sdim.setAlgorithm(rbtnDod3.getName());
              }

              if (rbtnDod7.isSelected()) {
                sdim.setAlgorithm(rbtnDod7.getName());
              }

              if (rbtnPRN.isSelected()) {
                sdim.setAlgorithm(rbtnPRN.getName());
                // For example, "5" sets 5 retries and "0" is accepted. "-1" returns
                // must_be_positive, while "abc" or an empty field returns must_be_number. Either
                // error returns before any request is made.
                try {
                  var nbr =
                      Integer.parseInt(jtfNbrRandomAttempts.getText());
                  if (nbr < 0) {
                    return new ProgressBarModel(
                        resource.getString("delete.err_msg.must_be_positive"),
                        0);
                  }
                  sdim.setNrRetries(nbr);
                } catch (NumberFormatException nfe) {
                  return new ProgressBarModel(
                      resource.getString("delete.err_msg.must_be_number"), 0);
                }
              }

              var sdc = new SafeDeleteClient();
              firePropertyChange("currentOperation", null,
                  resource.getString("delete.deleteing"));
              // The POST yields a URI for fetching the outcome; a null URI is reported as the
              // generic failure.
              var uri = sdc.safeDeletePost(sdim);

              if (uri != null) {
                SafeDeleteResponseModel sdrm;
                try {
                  // A ServerException adds its describe text (localized message plus optional
                  // hint) under the generic failure line.
                  sdrm = sdc.safeDeleteGet(uri);
                } catch (ServerException ex) {
                  return new ProgressBarModel(
                      resource.getString("delete.err_msg.delete_failed") + "\n"
                          + ex.describe(), 0);
                }
                if (sdrm != null) {
                  // Progress is set to 100 only on success; failure paths leave it unchanged.
                  this.setProgress(100);
                  return new ProgressBarModel(
                      resource.getString("delete.succes.file_deleted"), 1);
                } else {
                  return new ProgressBarModel(
                      resource.getString("delete.err_msg.delete_failed"), 0);
                }
              } else {
                return new ProgressBarModel(
                    resource.getString("delete.err_msg.delete_failed"), 0);
              }
            }
          };

      // The worker is handed to the dialog rather than executed here.
      var pbd = new ProgressBarDialog(worker);
      pbd.setLocationRelativeTo(this);
      pbd.setVisible(true);
    }
  }

  private void btnBrowseActionPerformed(java.awt.event.ActionEvent evt) {
    var jfc = new javax.swing.JFileChooser();
    jfc.setAcceptAllFileFilterUsed(false);
    var result = jfc.showOpenDialog(this);
    // Cancelling or closing the chooser leaves the current path untouched.
    if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
      jtfFilePath.setText(jfc.getSelectedFile().toString());
    }
  }

  private void onItemStateChange(java.awt.event.ItemEvent evt) {
    // The listener fires on both selection and deselection of PRN, so the field toggles each way.
    jtfNbrRandomAttempts.setEnabled(rbtnPRN.isSelected());
  }

  private void initRadioButtons() {
    // One group makes the four options mutually exclusive. Selecting Gutmann matches the count
    // field being disabled in initComponents.
    var bg = new javax.swing.ButtonGroup();
    bg.add(rbtnPeterGutmann);
    bg.add(rbtnDod3);
    bg.add(rbtnDod7);
    bg.add(rbtnPRN);
    rbtnPeterGutmann.setSelected(true);
  }

  @Override
  public void setSelectedFile(String action, String fileName) {
    jtfFilePath.setText(fileName);
  }
}
