/*
 * Runs the Verify tab against the shared service for signed PDFs and XML signature files. Each
 * test opens MainScreen with -verify and a path, clicks a button on the SignatureInfoPanel found
 * in it, then either polls for a dialog by title or takes the next finished modal dialog through
 * awaitDialog, reads its text and disposes it. Signed and altered PDFs come from helpers of
 * PdfIntegrityValidatorTest, and signature files are made by calling SignFileClient directly. One
 * test renders pages with PDFBox and extracts a revision with PdfFile to check that View PDF shows
 * the signed revision, not the current one.
 */
package md.cts.moldsign.msccm.panels;

import static md.cts.moldsign.msccm.TestSupport.awaitDialog;
import static md.cts.moldsign.msccm.TestSupport.button;
import static md.cts.moldsign.msccm.TestSupport.click;
import static md.cts.moldsign.msccm.TestSupport.find;
import static md.cts.moldsign.pdf.PdfIntegrityValidatorTest.changePage;
import static md.cts.moldsign.pdf.PdfIntegrityValidatorTest.sign;
import static md.cts.moldsign.pdf.PdfIntegrityValidatorTest.unsigned;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import md.cts.moldsign.ghesar.PdfFile;
import md.cts.moldsign.msccm.MainScreen;
import md.cts.moldsign.msccm.TestSupport;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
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
        // The window is built on the event thread, and the AtomicReference carries it out of the
        // lambda.
        final AtomicReference<MainScreen> screen = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> screen.set(new MainScreen(new String[] {"-verify", file})));
        return find(screen.get().getContentPane(), SignatureInfoPanel.class, p -> true);
    }

    /** The first showing window that the test accepts, waited for. */
    private static Window showing(Predicate<Window> test) throws InterruptedException {
        // 2400 polls of 50 ms give a limit of about two minutes, the same as the deadline in
        // awaitDialog.
        for (int i = 0; i < 2400; i++) {
            for (Window w : Window.getWindows()) {
                // isShowing skips windows that are hidden or already disposed.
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
        // unsigned makes the input PDF in dir and sign returns the signed bytes, written here as
        // doc_signed.pdf.
        final String signed = Files.write(dir.resolve("doc_signed.pdf"),
                sign(unsigned(dir, "doc.pdf"))).toString();

        click(button(verifyTab(signed), "Verify"));
        // The signature dialog comes after a waiting dialog, which must be left to the dialog.
        final String title = "Signatures of " + Path.of(signed).getFileName();
        // The title must match exactly and uses only the file name, e.g. Signatures of
        // doc_signed.pdf.
        final Window dialog = showing(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
        // The text is read before the dialog is disposed.
        final String text = TestSupport.text(dialog);
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertTrue(text.contains("The signature is valid"), text);
        assertTrue(text.contains("Test Signer") && text.contains("2000000000001"), text);
    }

    @Test
    void viewPdfShowsTheRevisionThatTheFirstSignatureSigned() throws Exception {
        // changed holds one signature followed by a change to page 1; signing it again gives two
        // signatures, and the first one no longer covers the current page.
        final Path changed = Files.write(dir.resolve("changed.pdf"), changePage(sign(unsigned(dir, "v.pdf")), 1));
        final Path twice = Files.write(dir.resolve("twice.pdf"), sign(changed));

        click(button(verifyTab(twice.toString()), "Verify"));
        final Window dialog = showing(w -> w instanceof JDialog
                && "Signatures of twice.pdf".equals(((JDialog) w).getTitle()));
        // The first signature is selected when the dialog opens.
        click(button((JDialog) dialog, "View PDF"));
        // The viewer dialog is titled with the bare file name.
        final Window view = showing(w -> w instanceof JDialog && "twice.pdf".equals(((JDialog) w).getTitle()));
        // The page image is the icon of the first label that has one; the cast expects a
        // BufferedImage.
        final BufferedImage shown = (BufferedImage) ((ImageIcon) find((JDialog) view, JLabel.class,
                l -> l.getIcon() != null).getIcon()).getImage();
        SwingUtilities.invokeAndWait(() -> {
            view.dispose();
            dialog.dispose();
        });
        // Renders page 0 of the current file at 96 DPI and compares pixels over the shown image's
        // size, so the rendering must be at least that large; equal pixels would mean the viewer
        // showed the current page.
        try (PDDocument now = Loader.loadPDF(twice.toFile())) {
            final BufferedImage current = new PDFRenderer(now).renderImageWithDPI(0, 96);
            final int w = shown.getWidth();
            final int h = shown.getHeight();
            assertFalse(Arrays.equals(shown.getRGB(0, 0, w, h, null, 0, w),
                    current.getRGB(0, 0, w, h, null, 0, w)), "View PDF shows the page changed after the signature");
        }

        // PdfFile gives a check independent of the dialog: the revision covered by the first
        // signature holds one signed field and the original text of page 1, without the later
        // change.
        final PdfFile pdf = new PdfFile();
        pdf.open(twice.toString());
        // Index 0 of signList is taken as the first signature, the one the dialog selects on
        // opening.
        final PdfReader revision = new PdfReader(pdf.extractRevision(pdf.signList.get(0).signatureName));
        assertEquals(1, revision.getAcroFields().getSignedFieldNames().size());
        final String text = new PdfTextExtractor(revision).getTextFromPage(1);
        assertTrue(text.contains("The text of page 1") && !text.contains("Changed text"), text);
        revision.close();
        pdf.close();
    }

    @Test
    void verifiesListsAndDeletesTheSignaturesOfASignatureFile() throws Exception {
        // The signature file is built beside this file as note.txt.xml.
        final Path file = Files.writeString(dir.resolve("note.txt"), "to be signed");
        final SignFileInputModel input = new SignFileInputModel();
        input.setFilesToSign(List.of(file.toString()));
        final SignFileClient client = new SignFileClient();
        for (int i = 0; i < 2; i++) {
            // Each round posts without a PIN session and fetches with keepPin false, so two rounds
            // add two signatures to the same signature file.
            client.signFileGet(client.signFilePost(input, null).location(), false);
        }
        final SignatureInfoPanel panel = verifyTab(file + ".xml");

        click(button(panel, "Verify"));
        final String verified = awaitDialog();
        // Counts lines ending in ': valid', so exactly two signatures must be reported valid; a
        // line ending in invalid lacks the colon and space right before valid.
        assertEquals(2, verified.lines().filter(l -> l.endsWith(": valid")).count(), verified);
        assertTrue(verified.contains("Test Signer"), verified);

        // Show signatures fills the panel's list and confirms with a dialog, which is dismissed
        // unread.
        click(button(panel, "Show signatures"));
        awaitDialog();
        // The first list below the panel is taken as the signature list.
        final JList<?> list = find(panel, JList.class, l -> true);
        assertEquals(2, list.getModel().getSize());

        // Selection is changed on the event thread, as Swing requires, before Delete acts on it.
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        click(button(panel, "Delete"));
        // The confirmation is any showing window that contains a JOptionPane; since it is modal,
        // the test answers by setting the pane's value rather than clicking.
        final JOptionPane yes = find(showing(w -> find(w, JOptionPane.class, p -> true) != null),
                JOptionPane.class, p -> true);
        // Answering hides the confirmation before awaitDialog looks for the result.
        SwingUtilities.invokeAndWait(() -> yes.setValue(JOptionPane.YES_OPTION));
        final String deleted = awaitDialog();
        assertTrue(deleted.contains("Signatures left: 1"), deleted);
        // The same list now holds one entry, so the panel refreshes it after deleting.
        assertEquals(1, list.getModel().getSize());
    }

    @Test
    void showsTheServiceErrorForAFileThatIsNotASignatureFile() throws Exception {
        // A plain text file holds no signature, so the service returns an error and the dialog
        // shows it with its Possible cause hint.
        final Path file = Files.writeString(dir.resolve("plain.txt"), "no signature here");
        click(button(verifyTab(file.toString()), "Verify"));
        final String text = awaitDialog();
        assertTrue(text.contains("Possible cause:"), text);
    }
}
