/*
 * Main application window: a banner image above a tabbed pane holding the sign, verify,
 * encrypt/decrypt and safe-delete panels. The constructor sets tab-pane UI defaults, lays out the
 * frame, then creates the panels and adds them as tabs. The argument constructor can then select a
 * tab and hand a file path to its panel. Panels are stored in a map keyed by the same integers as
 * their tab order, so a lookup by operation and the tab position stay in step.
 */
package md.cts.moldsign.msccm;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;

import md.cts.moldsign.msccm.panels.SignMultipleFilesPanel;
import md.cts.moldsign.msccm.panels.SignatureInfoPanel;
import md.cts.moldsign.msccm.panels.tabs.EncryptionDecryptionPanel;
import md.cts.moldsign.msccm.panels.tabs.SafeDeletePanel;
import md.ghesar.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainScreen extends javax.swing.JFrame {

    private static final Logger logger = LoggerFactory.getLogger(MainScreen.class);

    private JTabbedPane tabMenu;

    /**
     * These values follow the order in which initTabs adds the tabs, so each constant is also that
     * tab's index.
     */
    private static final Integer SIGN_TAB = 0;
    private static final Integer VERIFY_TAB = 1;
    private static final Integer ENCRYPT_DECRYPT_TAB = 2;
    private static final Integer SAFE_DELETE_TAB = 3;

    private final ResourceBundle resource = ResourceBundle.getBundle("translations");

    /**
     * Filled by initTabs; the argument constructor reads it, which is why it calls this() first.
     */
    private final Map<Integer, TabPanel> panels = new HashMap<>(4);

    public MainScreen() {
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // UIManager defaults are read when a component installs its UI, so they are set before
        // initComponents creates the tabbed pane.
        setUI();
        initComponents();
        // Must follow initComponents, which creates the tabMenu that the tabs are added to.
        initTabs();
    }

    public MainScreen(String[] args) {
        this();

        // When two arguments are given, the first is the operation and the second the file path. The
        // operation is trimmed and lowered first, so " -SIGN " selects the sign tab.
        if (args.length > 1) {
            String fileName = args[1];
            String operation = args[0].trim().toLowerCase();

            // Stays null for an unrecognised operation, which leaves the first tab selected and no
            // file set.
            TabPanel selectedPanel = null;

            // change tab and set path
            if ("-sign".equals(operation)) {
                selectedPanel = panels.get(SIGN_TAB);

                if (fileName.toLowerCase().contains("moldsign://")) {
                    fileName = fileName.replace("moldsign://", "");
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
            }
            if ("-verify".equals(operation)) {
                selectedPanel = panels.get(VERIFY_TAB);
            }
            // All four encrypt and decrypt operations open the same tab; the panel can tell them
            // apart by the operation passed to setSelectedFile.
            if ("-encr_pass".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }
            if ("-decr_pass".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }
            if ("-encr_cert".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }
            if ("-decr_cert".equals(operation)) {
                selectedPanel = panels.get(ENCRYPT_DECRYPT_TAB);
            }
            if ("-delete".equals(operation)) {
                selectedPanel = panels.get(SAFE_DELETE_TAB);
            }

            if (selectedPanel != null) {
                // The file is handed over before the tab is shown, together with the trimmed,
                // lower-case operation.
                selectedPanel.setSelectedFile(operation, fileName);
                tabMenu.setSelectedComponent((Component) selectedPanel);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        JLabel jLabel1 = new javax.swing.JLabel();
        jLabel1.setOpaque(true);
        // The dark background still shows when the banner image is missing.
        jLabel1.setBackground(new java.awt.Color(15, 24, 56));
        final java.net.URL banner = MainScreen.class.getResource("/MoldSign 2.jpg");
        // getResource returns null when the image is not on the classpath; the label is then left
        // without an icon.
        if (banner != null) {
            jLabel1.setIcon(new javax.swing.ImageIcon(banner));
        }
        javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
        tabMenu = new javax.swing.JTabbedPane();

        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("application.name") + " 2.4.14");
        setIconImage(Resource.getImage("/applogo.png"));

        tabMenu.addChangeListener(this::tabMenuStateChanged);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The banner and the tabs share one column, and either may stretch to any width.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jLabel1, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(tabMenu, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
        );
        // The tab pane takes any extra height below the banner.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabMenu, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The 1000 by 550 values are the panel's preferred size, which pack uses to size the
        // frame.
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                .addComponent(jPanel1, 0, 1000, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                .addComponent(jPanel1, 0, 550, Short.MAX_VALUE)
        );

        pack();
    }

    private void tabMenuStateChanged(ChangeEvent evt) {
        tabMenu.getSelectedIndex();
    }

    private void initTabs() {
        panels.put(SIGN_TAB, new SignMultipleFilesPanel());
        // Only the verify panel receives this frame; the others are built without it.
        panels.put(VERIFY_TAB, new SignatureInfoPanel(this));
        panels.put(ENCRYPT_DECRYPT_TAB, new EncryptionDecryptionPanel());
        panels.put(SAFE_DELETE_TAB, new SafeDeletePanel());

        ImageIcon sign = new ImageIcon(Resource.getImage("/icon_sign.png")); //$NON-NLS-1$
        ImageIcon verify = new ImageIcon(Resource.getImage("/icon_verify.png")); //$NON-NLS-1$
        ImageIcon encrypt = new ImageIcon(Resource.getImage("/icon_encrypt.png")); //$NON-NLS-1$
        ImageIcon delete = new ImageIcon(Resource.getImage("/icon_trash.png")); //$NON-NLS-1$

        // Tabs are added in the order of the constants, so each tab's index equals its map key.
        tabMenu.addTab(resource.getString("sign.btn.sign"), sign, (Component) panels.get(SIGN_TAB)); //$NON-NLS-1$
        tabMenu.addTab(resource.getString("verify.btn.verify"), verify, (Component) panels.get(VERIFY_TAB)); //$NON-NLS-1$
        tabMenu.addTab(resource.getString("btn.encrypt_decrypt"), encrypt, (Component) panels.get(ENCRYPT_DECRYPT_TAB)); //$NON-NLS-1$
        tabMenu.addTab(resource.getString("btn.safe_delete"), delete, (Component) panels.get(SAFE_DELETE_TAB)); //$NON-NLS-1$
        tabMenu.setBorder(null);
        tabMenu.putClientProperty("TabbedPane.textIconGap", 10);
    }

    private void setUI() {
        // These are global defaults and apply to every tabbed pane created afterwards.
        UIManager.put("TabbedPane.tabInsets", new java.awt.Insets(5, 5, 5, 5));
        UIManager.put("TabbedPane.textIconGap", 10);
    }
}
