/*
 * Tests the safe-delete tab of a screen opened with the "-delete" action. Each check sets the
 * file, selects an overwrite method by its button text, types a pass count, clicks Delete and
 * returns the dialog text. Before each test a new screen is built and the passes field is located.
 * After each test the screen is disposed, so no state carries over. One test runs all four methods
 * on a 70,000-character file ("secret " is 7 characters, repeated 10,000 times). The other test
 * checks the input messages and a missing file.
 */
package md.cts.moldsign.msccm.panels.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.MainScreen;
import md.cts.moldsign.msccm.TestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeDeletePanelTest {

    @TempDir
    Path dir;
    private MainScreen screen;
    private SafeDeletePanel panel;
    private JTextField passes;

    @BeforeEach
    void open() throws Exception {
        TestSupport.service();
        SwingUtilities.invokeAndWait(() -> screen = new MainScreen(new String[] {"-delete", ""}));
        // The tab selected at start is expected to be the delete panel. The cast fails if another
        // tab is shown.
        panel = (SafeDeletePanel) TestSupport.find(screen.getContentPane(), JTabbedPane.class, t -> true)
                .getSelectedComponent();
        // The field that doesn't show the file is the number of passes.
        SwingUtilities.invokeAndWait(() -> panel.setSelectedFile("-delete", "marker"));
        passes = TestSupport.find(panel, JTextField.class, f -> !"marker".equals(f.getText()));
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(screen::dispose);
    }

    private String delete(String file, String method, String passes) throws Exception {
        // All three inputs are set in one event-thread task, so the click sees them together.
        SwingUtilities.invokeAndWait(() -> {
            panel.setSelectedFile("-delete", file);
            TestSupport.button(panel, method).setSelected(true);
            this.passes.setText(passes);
        });
        TestSupport.click(TestSupport.button(panel, "Delete"));
        return TestSupport.awaitDialog();
    }

    @Test
    void eachMethodDeletesTheFile() throws Exception {
        // The last button text ends in spaces, so it is matched exactly. It is trimmed only to
        // build the file name.
        for (String method : new String[] {"Peter Gutmann", "DoD3", "DoD7", "Pseudo Random Number -  "}) {
            final Path file = Files.writeString(dir.resolve(method.trim() + ".txt"), "secret ".repeat(10_000));
            assertEquals("The file was overwritten and deleted.", delete(file.toString(), method, "2"));
            assertFalse(Files.exists(file), method);
        }
    }

    @Test
    void inputErrorsAndAMissingFileAreShown() throws Exception {
        // The file is checked first. With DoD3, an empty pass count passes the checks, as the
        // missing-file case below shows.
        assertEquals("Please select a file to delete.", delete("", "DoD3", ""));
        final String prn = "Pseudo Random Number -  ";
        // a.txt doesn't exist, yet the pass-count messages win. So the count is checked before the
        // file's existence.
        assertEquals("The number of passes must be a number.", delete("a.txt", prn, "abc"));
        assertEquals("The number of passes must be positive.", delete("a.txt", prn, "-1"));
        final String missing = delete(dir.resolve("missing.txt").toString(), "DoD3", "");
        // contains rather than equals leaves room for other text around the message and its cause.
        assertTrue(missing.contains("The file to delete does not exist.\nPossible cause: Check the path"), missing);
    }
}
