package md.cts.moldsign.msccm.panels;

import md.cts.moldsign.msccm.TabPanel;

public class SignatureInfoPanel extends javax.swing.JPanel implements TabPanel {

  public SignatureInfoPanel(java.awt.Window owner) {
  }

  @Override
  public void setSelectedFile(String action, String fileName) {
  }
}
