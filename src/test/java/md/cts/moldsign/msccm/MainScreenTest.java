/*
 * Drives MainScreen on the Swing event thread and checks how start arguments choose the selected
 * tab and which path appears in it. One test starts the shared service, shows the window with the
 * waiting dialog and waits up to twenty seconds for startup to finish. The others build the window
 * from an operation and a path, then search the selected tab, through TestSupport.find, for a text
 * field or list holding that path. Each test disposes its window on the event thread at the end.
 */
package md.cts.moldsign.msccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import md.ghesar.WaitDlg;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MainScreenTest {

    @Test
    void waitingDialogClosesOnceTheServiceAnswers() throws Exception {
        // The service is started first so that the waiting dialog has something to answer it.
        TestSupport.service();
        final CompletableFuture<MainScreen> started = new CompletableFuture<>();
        // As startUI does; display returns once the waiting dialog is gone.
        SwingUtilities.invokeLater(() -> {
            final MainScreen screen = new MainScreen(new String[0]);
            screen.setVisible(true);
            WaitDlg.display(screen);
            started.complete(screen);
        });
        // Blocks the test thread, not the event thread, until the lambda completes; a timeout
        // throws TimeoutException and fails the test.
        final MainScreen screen = started.get(20, TimeUnit.SECONDS);
        assertTrue(screen.isDisplayable());
        SwingUtilities.invokeAndWait(screen::dispose);
    }

    @ParameterizedTest
    @CsvSource({
        "-verify, /tmp/a.pdf, /tmp/a.pdf, 1",
        "' -DELETE ', /tmp/x.txt, /tmp/x.txt, 3",
        "-encr_cert, /tmp/x.txt, /tmp/x.txt, 2",
        "-decr_pass, /tmp/x.txt.enc, /tmp/x.txt.enc, 2",
        "-sign, moldsign:///tmp/b.pdf/, /tmp/b.pdf, 0",
        "-unknown, /tmp/c.pdf, , 0"})
    void startArgumentsSelectTheTabAndFillTheFile(String operation, String argument, String file, int tab)
            throws Exception {
        final MainScreen[] screen = new MainScreen[1];
        // Built with invokeAndWait so the window is complete before the tabs are read; the
        // one-element array lets the lambda hand the screen out.
        SwingUtilities.invokeAndWait(() -> screen[0] = new MainScreen(new String[] {operation, argument}));
        // The predicate accepts any tabbed pane, so the first one in depth-first order is taken.
        final JTabbedPane tabs = TestSupport.find(screen[0].getContentPane(), JTabbedPane.class, t -> true);
        assertEquals(tab, tabs.getSelectedIndex());
        if (file != null) {
            assertNotNull(holding((Container) tabs.getSelectedComponent(), file), file);
        }
        SwingUtilities.invokeAndWait(screen[0]::dispose);
    }

    @Test
    void anOperationWithoutAFileLeavesTheFirstTab() throws Exception {
        final MainScreen[] screen = new MainScreen[1];
        // With an operation but no path, tab 0 stays selected, although -verify with a path
        // selects tab 1.
        SwingUtilities.invokeAndWait(() -> screen[0] = new MainScreen(new String[] {"-verify"}));
        assertEquals(0, TestSupport.find(screen[0].getContentPane(), JTabbedPane.class, t -> true).getSelectedIndex());
        SwingUtilities.invokeAndWait(screen[0]::dispose);
    }

    /** The text field or list below root that holds the file. */
    private static Component holding(Container root, String file) {
        // Text components are searched first; a list is tried only when no text component in the
        // tab holds exactly that path.
        final JTextComponent field = TestSupport.find(root, JTextComponent.class, f -> file.equals(f.getText()));
        if (field != null) {
            return field;
        }
        return TestSupport.find(root, JList.class, l -> {
            for (int i = 0; i < l.getModel().getSize(); i++) {
                // String.valueOf turns a null element into the text null instead of throwing.
                if (String.valueOf(l.getModel().getElementAt(i)).equals(file)) {
                    return true;
                }
            }
            return false;
        });
    }
}
