/*
 * Encrypts or decrypts one file through the service. Radio buttons pick one of four operations:
 * encrypt or decrypt with a password, encrypt for a certificate file, or decrypt with the card.
 * The Start handler reads and checks the inputs on the event thread, then hands a SwingWorker to
 * ProgressBarDialog. The worker POSTs the chosen operation, fetches the result from the returned
 * URI, and reports the output path or the error. The radio buttons share one group, and an item
 * listener enables only the fields the selected operation uses. setSelectedFile lets a start
 * action preselect the operation and the file.
 */
package md.cts.moldsign.msccm.panels.tabs;

import java.net.URI;
import java.text.MessageFormat;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.DecryptClient;
import md.cts.moldsign.msccm.rest.clients.EncryptClient;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;

/**
 * Tab for encrypting a file with a password or for a certificate, and for decrypting it with the
 * password or with the card. The request goes to the server through EncryptClient or DecryptClient
 * on a SwingWorker.
 */
public class EncryptionDecryptionPanel extends javax.swing.JPanel implements TabPanel {

  // Bundle used for translations
  private final java.util.ResourceBundle resource =
      java.util.ResourceBundle.getBundle("translations");

  /**
   * Kept as fields because the Start handler, the item listener and setSelectedFile read them
   * after layout.
   */
  private javax.swing.JTextField jtfFilePath;
  private javax.swing.JTextField jtfCertificatePath;
  private javax.swing.JPasswordField jpfPassword;
  private javax.swing.JPasswordField jpfPasswordRepeat;
  private javax.swing.JButton btnBrowseCertificate;
  private javax.swing.JRadioButton rbtnEncryptPassword;
  private javax.swing.JRadioButton rbtnDecryptPassword;
  private javax.swing.JRadioButton rbtnEncryptCertificate;
  private javax.swing.JRadioButton rbtnDecryptCertificate;

  public EncryptionDecryptionPanel() {
    initComponents();
    // Must run after initComponents, which creates the radio buttons being grouped here.
    initRadioButtons();
  }

  /**
   * Creates and lays out the form: file path with Browse, the operation box with four radio
   * buttons, password, repeat, certificate path with its own Browse, a separator and Start. Texts
   * come from the translations bundle.
   */
  private void initComponents() {
    var jPanel1 = new javax.swing.JPanel();
    var jLabel1 = new javax.swing.JLabel();
    jtfFilePath = new javax.swing.JTextField();
    var btnBrowse = new javax.swing.JButton();
    var jPanel2 = new javax.swing.JPanel();
    rbtnEncryptPassword = new javax.swing.JRadioButton();
    rbtnDecryptPassword = new javax.swing.JRadioButton();
    rbtnEncryptCertificate = new javax.swing.JRadioButton();
    rbtnDecryptCertificate = new javax.swing.JRadioButton();
    var lblPassword = new javax.swing.JLabel();
    jpfPassword = new javax.swing.JPasswordField();
    var lblPasswordRepeat = new javax.swing.JLabel();
    jpfPasswordRepeat = new javax.swing.JPasswordField();
    var lblCertificate = new javax.swing.JLabel();
    jtfCertificatePath = new javax.swing.JTextField();
    btnBrowseCertificate = new javax.swing.JButton();
    var btnStart = new javax.swing.JButton();
    var jSeparator1 = new javax.swing.JSeparator();

    java.util.ResourceBundle bundle =
        java.util.ResourceBundle.getBundle("translations"); // NOI18N
    jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
        bundle.getString("encryption.title.border"),
        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
        new java.awt.Color(0, 0, 0)));

    jLabel1.setText(bundle.getString("encryption.lbl.file")); // NOI18N
    jtfFilePath.setName("filePath");

    btnBrowse.setText(bundle.getString("btn.browse")); // NOI18N
    // Both Browse buttons share browse, each passing the field it fills.
    btnBrowse.addActionListener(evt -> browse(jtfFilePath));

    jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
        bundle.getString("encryption.title.border.operation"),
        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
        javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
        new java.awt.Color(0, 0, 0)));

    rbtnEncryptPassword.setText(bundle.getString("encryption.rbtn.encrypt_password")); // NOI18N
    rbtnDecryptPassword.setText(bundle.getString("encryption.rbtn.decrypt_password")); // NOI18N
    rbtnEncryptCertificate.setText(bundle.getString("encryption.rbtn.encrypt_certificate")); // NOI18N
    rbtnDecryptCertificate.setText(bundle.getString("encryption.rbtn.decrypt_certificate")); // NOI18N
    // The group deselects one button when another is picked, which fires an item event too, so
    // the fields follow every change of the operation.
    rbtnEncryptPassword.addItemListener(this::onItemStateChange);
    rbtnDecryptPassword.addItemListener(this::onItemStateChange);
    rbtnEncryptCertificate.addItemListener(this::onItemStateChange);
    rbtnDecryptCertificate.addItemListener(this::onItemStateChange);

    lblPassword.setText(bundle.getString("encryption.lbl.password")); // NOI18N
    jpfPassword.setName("password");
    lblPasswordRepeat.setText(bundle.getString("encryption.lbl.password_repeat")); // NOI18N
    jpfPasswordRepeat.setName("passwordRepeat");
    lblCertificate.setText(bundle.getString("encryption.lbl.certificate")); // NOI18N
    jtfCertificatePath.setName("certificateFile");

    btnBrowseCertificate.setText(bundle.getString("btn.browse")); // NOI18N
    btnBrowseCertificate.addActionListener(evt -> browse(jtfCertificatePath));

    var jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel2Layout.createSequentialGroup().addContainerGap()
            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addComponent(rbtnEncryptPassword).addComponent(rbtnDecryptPassword)
                .addComponent(rbtnEncryptCertificate).addComponent(rbtnDecryptCertificate))
            .addContainerGap(147, Short.MAX_VALUE)));
    jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel2Layout.createSequentialGroup()
            .addComponent(rbtnEncryptPassword)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(rbtnDecryptPassword).addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(rbtnEncryptCertificate).addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(rbtnDecryptCertificate)));

    btnStart.setText(bundle.getString("encryption.btn.start")); // NOI18N
    btnStart.addActionListener(this::btnStartActionPerformed);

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
                        .addGap(0, 0, Short.MAX_VALUE).addComponent(btnStart))
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabel1).addComponent(lblPassword)
                        .addComponent(lblPasswordRepeat).addComponent(lblCertificate))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jtfFilePath).addComponent(jpfPassword)
                        .addComponent(jpfPasswordRepeat).addComponent(jtfCertificatePath))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(btnBrowse).addComponent(btnBrowseCertificate)))
                .addComponent(jSeparator1))
            .addContainerGap()));
    // The gap before the separator is at least 30 and takes any extra height, so Start stays at
    // the bottom when the tab grows.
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
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(lblPassword).addComponent(jpfPassword,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(lblPasswordRepeat).addComponent(jpfPasswordRepeat,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(lblCertificate).addComponent(jtfCertificatePath,
                    GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addComponent(btnBrowseCertificate))
            .addPreferredGap(ComponentPlacement.RELATED, 30, Short.MAX_VALUE)
            .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE,
                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(btnStart)));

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

  private void btnStartActionPerformed(java.awt.event.ActionEvent evt) {
    // The inputs are read here, on the event thread, and the worker only uses these copies.
    final String filePath = jtfFilePath.getText();
    // The password arrays become Strings so that the worker can send them and the repeat can be
    // compared with equals.
    final String password = new String(jpfPassword.getPassword());
    final String certificateFile = jtfCertificatePath.getText();
    // These two flags choose the worker's branch. Both are false only for decryption with the
    // card, and withPassword is true for both password operations.
    final boolean withPassword = rbtnEncryptPassword.isSelected() || rbtnDecryptPassword.isSelected();
    final boolean encrypt = rbtnEncryptPassword.isSelected() || rbtnEncryptCertificate.isSelected();

    // Checks run in order and stop at the first problem: an empty path with an empty password
    // reports only the missing file.
    String error = null;
    javax.swing.JComponent focus = null;
    // Only the empty string counts as missing here, so a path of spaces passes on to the service.
    if ("".equals(filePath)) {
      error = resource.getString("encryption.err_msg.please_select_file");
      focus = jtfFilePath;
    } else if (withPassword && password.isEmpty()) {
      error = resource.getString("encryption.err_msg.please_enter_password");
      focus = jpfPassword;
    } else if (rbtnEncryptPassword.isSelected()
        && !password.equals(new String(jpfPasswordRepeat.getPassword()))) {
      error = resource.getString("encryption.err_msg.passwords_differ");
      focus = jpfPasswordRepeat;
    } else if (rbtnEncryptCertificate.isSelected() && "".equals(certificateFile)) {
      error = resource.getString("encryption.err_msg.please_select_certificate");
      focus = jtfCertificatePath;
    }
    // Every branch that sets error also sets focus, so focus is not null here.
    if (error != null) {
      javax.swing.JOptionPane.showMessageDialog(this, error, error,
          javax.swing.JOptionPane.ERROR_MESSAGE);
      // Focus goes to the field that needs the user's input.
      focus.requestFocus();
      return;
    }

    // The exact operation is captured for the worker. withPassword and encrypt cannot tell
    // password encryption from password decryption inside the password branch, and
    // encryptCertificate tells certificate encryption from card decryption.
    final boolean encryptPassword = rbtnEncryptPassword.isSelected();
    final boolean decryptPassword = rbtnDecryptPassword.isSelected();
    final boolean encryptCertificate = rbtnEncryptCertificate.isSelected();

    SwingWorker<ProgressBarModel, String> worker =
        new SwingWorker<>() {

          @Override
          protected ProgressBarModel doInBackground() {
            // The old value is null, so the event fires even if the same text was sent before.
            firePropertyChange("currentOperation", null,
                resource.getString("encryption.progress.setting_params"));

            var ec = new EncryptClient();
            var dc = new DecryptClient();
            // The second event replaces the first text at once, before any request is sent.
            firePropertyChange("currentOperation", null, resource.getString(encrypt
                ? "encryption.progress.encrypting" : "encryption.progress.decrypting"));

            // The POST yields a URI for the result. A null URI ends as a failure without a second
            // request.
            URI uri;
            if (withPassword) {
              var input = new EncryptDecryptFileSymmetricInputModel();
              input.setFilePath(filePath);
              input.setPassword(password);
              // One symmetric input model serves both directions; encryptPassword picks which
              // client receives it.
              uri = encryptPassword ? ec.encryptSymetricPost(input) : dc.decryptSymetricPost(input);
            } else if (encryptCertificate) {
              var input = new EncryptFileAsymmetricInputModel();
              input.setFilePath(filePath);
              input.setCertificateFile(certificateFile);
              uri = ec.encryptAsymetricPost(input);
            } else {
              // The remaining case is decryption with the card: only the file path is sent, with
              // no password or certificate.
              var input = new DecryptFileAsymmetricInputModel();
              input.setFilePath(filePath);
              uri = dc.decryptAsymetricPost(input);
            }

            if (uri == null) {
              return new ProgressBarModel(resource.getString("encryption.err_msg.failed"), 0);
            }
            // The GET depends only on the direction. Both encrypt kinds use EncryptClient's GET
            // and both decrypt kinds use DecryptClient's, whichever key was used.
            EncryptDecryptFileResponseModel response;
            try {
              // A ServerException is turned into dialog text, with its localized message and hint,
              // instead of escaping the worker.
              response = encrypt ? ec.encryptAsymetricSymetricGet(uri)
                  : dc.decryptAsymetricSymetricGet(uri);
            } catch (ServerException ex) {
              return new ProgressBarModel(
                  resource.getString("sign.err_msg.sign_failed") + "\n" + ex.describe(), 0);
            }
            if (response == null) {
              return new ProgressBarModel(resource.getString("encryption.err_msg.failed"), 0);
            }
            // Reached only on success; every failure returns earlier with status 0 and no
            // progress.
            this.setProgress(100);
            // The success text is a MessageFormat pattern from the bundle, with the output path
            // from the response filled into it.
            return new ProgressBarModel(MessageFormat.format(resource.getString(encrypt
                ? "encryption.success.encrypted" : "encryption.success.decrypted"),
                response.getFilePath()), 1);
          }
        };

    var pbd = new ProgressBarDialog(worker);
    pbd.setLocationRelativeTo(this);
    pbd.setVisible(true);
  }

  /**
   * Fills the given field with the chosen file; cancelling leaves the field as it was.
   */
  private void browse(javax.swing.JTextField target) {
    var jfc = new javax.swing.JFileChooser();
    var result = jfc.showOpenDialog(this);
    if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
      target.setText(jfc.getSelectedFile().toString());
    }
  }

  /**
   * Recomputes all four enabled states from the current selection rather than from the event, so
   * the deselect and select events of one change both give the same result.
   */
  private void onItemStateChange(java.awt.event.ItemEvent evt) {
    // The password is used by both password operations, its repeat only when encrypting, and the
    // certificate only when encrypting for a certificate.
    jpfPassword.setEnabled(rbtnEncryptPassword.isSelected() || rbtnDecryptPassword.isSelected());
    jpfPasswordRepeat.setEnabled(rbtnEncryptPassword.isSelected());
    jtfCertificatePath.setEnabled(rbtnEncryptCertificate.isSelected());
    btnBrowseCertificate.setEnabled(rbtnEncryptCertificate.isSelected());
  }

  /**
   * Groups the four buttons so one stays selected. Selecting the default after grouping fires the
   * item listener, which sets the starting fields: password and repeat on, certificate path and
   * its Browse off.
   */
  private void initRadioButtons() {
    var bg = new javax.swing.ButtonGroup();
    bg.add(rbtnEncryptPassword);
    bg.add(rbtnDecryptPassword);
    bg.add(rbtnEncryptCertificate);
    bg.add(rbtnDecryptCertificate);
    // This default means some operation is always selected before the first start.
    rbtnEncryptPassword.setSelected(true);
  }

  /**
   * Maps -decr_pass, -encr_cert and -decr_cert to their buttons; any other action, -encr_pass
   * included, selects password encryption. The selection fires the item listener, so the enabled
   * fields follow it before the path is filled.
   */
  @Override
  public void setSelectedFile(String action, String fileName) {
    if ("-decr_pass".equals(action)) {
      rbtnDecryptPassword.setSelected(true);
    } else if ("-encr_cert".equals(action)) {
      rbtnEncryptCertificate.setSelected(true);
    } else if ("-decr_cert".equals(action)) {
      rbtnDecryptCertificate.setSelected(true);
    } else {
      rbtnEncryptPassword.setSelected(true);
    }
    jtfFilePath.setText(fileName);
  }
}
