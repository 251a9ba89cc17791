package md.cts.moldsign.msccm.panels.tabs;

import md.cts.moldsign.msccm.TabPanel;

public class EncryptionDecryptionPanel extends javax.swing.JPanel implements TabPanel {

  @Override
  public void setSelectedFile(String action, String fileName) {
  }
}
