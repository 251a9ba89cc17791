/*
 * Shows a modal waiting dialog while a background SwingWorker checks whether the server can be
 * reached. display starts the worker first and then builds and shows the dialog, whose setVisible
 * call blocks until the dialog is disposed. When the check finishes, done closes the dialog and,
 * if the check failed or threw, also disposes the owner frame. The Close button disposes both
 * windows, while Escape or the window's close button disposes only the dialog.
 */
package md.ghesar;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import md.cts.moldsign.msccm.rest.clients.ConnectionChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WaitDlg {
    private static final Logger logger = LoggerFactory.getLogger(WaitDlg.class);

    private final JFrame owner;
    /**
     * Assigned by init, which display calls after starting the worker. done() runs on the event
     * dispatch thread and dereferences this field, so it relies on init assigning it before that
     * thread runs done().
     */
    private JDialog dlg;

    private WaitDlg(JFrame owner) {
        this.owner = owner;
    }

    public static void display(JFrame owner) {
        WaitDlg view = new WaitDlg(owner);
        view.createWork();
        view.init();
    }

    public void createWork() {
        SwingWorker<Boolean, Void> canConnectWorker = new SwingWorker<>() {

            @Override
            protected Boolean doInBackground() {
                return ConnectionChecker.canConnectToServer();
            }

            @Override
            protected void done() {
                // Starts as false, so an interrupted or failed check is treated the same as an
                // unreachable server.
                boolean result = false;
                try {
                    result = get();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
                // Disposing the dialog ends the blocking setVisible call in init; after a
                // successful check the owner stays open.
                dlg.dispose();
                if (!result) {
                    owner.dispose();
                }
            }
        };
        canConnectWorker.execute();
    }

    private void init() {
        dlg = new JDialog(owner, "MoldSign", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Escape disposes only the dialog, so whether the owner closes still depends on the
        // outcome of the check.
        dlg.getRootPane().registerKeyboardAction(
                (e) -> {dlg.dispose();},
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        dlg.setIconImage(Resource.getImage("/applogo.png"));

        JButton btnCancel = new JButton("Close");
        // Disposes both windows, closing the owner without waiting for the check to finish.
        btnCancel.addActionListener(e -> {
            dlg.dispose();
            owner.dispose();
        });

        JLabel label1 = new JLabel("Please start the server. Waiting for the server application to be up ...", SwingConstants.CENTER);

        Container pane = dlg.getContentPane();
        final GroupLayout layout = new GroupLayout(pane);
        pane.setLayout(layout);

        // horizontal layout
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGap(12)
                .addGroup(layout.createParallelGroup()
                        .addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(btnCancel)
                        )
                )
                .addGap(12)
        );
        // vertical layout
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGap(12)
                .addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(12)
                .addGroup(layout.createParallelGroup()
                        .addComponent(btnCancel))
                .addGap(12)
        );

        // resize to minimum size
        dlg.setMinimumSize(new Dimension(310, 96));
        // pack sizes the dialog to the preferred sizes, but never below the 310x96 minimum set
        // just above.
        dlg.pack();
        dlg.setLocationRelativeTo(owner);
        // Because the dialog is modal, this call blocks until the dialog is disposed by done,
        // Escape, Close or the window's close button.
        dlg.setVisible(true);
    }
}
