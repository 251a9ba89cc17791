package md.cts.moldsign.msccm.panels;

import static md.cts.moldsign.msccm.TestSupport.awaitDialog;
import static md.cts.moldsign.msccm.TestSupport.button;
import static md.cts.moldsign.msccm.TestSupport.click;
import static md.cts.moldsign.msccm.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Window;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.MainScreen;
import md.cts.moldsign.msccm.TestSupport;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignatureInfoPanelTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void service() throws Exception {
        TestSupport.service();
    }

    /** The Verify tab of the window that the program builds when started with -verify file. */
    private static SignatureInfoPanel verifyTab(String file) throws Exception {
        final AtomicReference<MainScreen> screen = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> screen.set(new MainScreen(new String[] {"-verify", file})));
        return find(screen.get().getContentPane(), SignatureInfoPanel.class, p -> true);
    }

    /** The first showing window that the test accepts, waited for. */
    private static Window showing(Predicate<Window> test) throws InterruptedException {
        for (int i = 0; i < 2400; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window came");
    }

    @Test
    void showsTheSignerOfASignedPdf() throws Exception {
        final Path pdf = dir.resolve("doc.pdf");
        try (OutputStream out = Files.newOutputStream(pdf)) {
            final Document document = new Document();
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("Hello"));
            document.close();
        }
        final SignPdfInputModel input = new SignPdfInputModel();
        input.setOriginalFile(pdf.toString());
        final SignFileClient client = new SignFileClient();
        final String signed = client.signPdfGet(client.signPdfPost(input, null).location(), false)
                .getSignedFile();

        click(button(verifyTab(signed), "Verify"));
        // The signature dialog comes after a waiting dialog, which must be left to the dialog.
        final String title = "Signatures of " + Path.of(signed).getFileName();
        final Window dialog = showing(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
        final String text = TestSupport.text(dialog);
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertTrue(text.contains("The signature is valid"), text);
        assertTrue(text.contains("Test Signer") && text.contains("2000000000001"), text);
    }

    @Test
    void verifiesListsAndDeletesTheSignaturesOfASignatureFile() throws Exception {
        final Path file = Files.writeString(dir.resolve("note.txt"), "to be signed");
        final SignFileInputModel input = new SignFileInputModel();
        input.setFilesToSign(List.of(file.toString()));
        final SignFileClient client = new SignFileClient();
        for (int i = 0; i < 2; i++) {
            client.signFileGet(client.signFilePost(input, null).location(), false);
        }
        final SignatureInfoPanel panel = verifyTab(file + ".xml");

        click(button(panel, "Verify"));
        final String verified = awaitDialog();
        assertEquals(2, verified.lines().filter(l -> l.endsWith(": valid")).count(), verified);
        assertTrue(verified.contains("Test Signer"), verified);

        click(button(panel, "Show signatures"));
        awaitDialog();
        final JList<?> list = find(panel, JList.class, l -> true);
        assertEquals(2, list.getModel().getSize());

        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        click(button(panel, "Delete"));
        final JOptionPane yes = find(showing(w -> find(w, JOptionPane.class, p -> true) != null),
                JOptionPane.class, p -> true);
        // Answering hides the confirmation before awaitDialog looks for the result.
        SwingUtilities.invokeAndWait(() -> yes.setValue(JOptionPane.YES_OPTION));
        final String deleted = awaitDialog();
        assertTrue(deleted.contains("Signatures left: 1"), deleted);
        assertEquals(1, list.getModel().getSize());
    }

    @Test
    void showsTheServiceErrorForAFileThatIsNotASignatureFile() throws Exception {
        final Path file = Files.writeString(dir.resolve("plain.txt"), "no signature here");
        click(button(verifyTab(file.toString()), "Verify"));
        final String text = awaitDialog();
        assertTrue(text.contains("Possible cause:"), text);
    }
}
