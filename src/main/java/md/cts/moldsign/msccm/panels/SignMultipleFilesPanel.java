package md.cts.moldsign.msccm.panels;

import md.cts.moldsign.msccm.TabPanel;

public class SignMultipleFilesPanel extends javax.swing.JPanel implements TabPanel {

  @Override
  public void setSelectedFile(String action, String fileName) {
  }
}
