/*
 * Exercises the Sign tab end to end against the shared service: builds MainScreen from -sign
 * arguments, clicks Sign, waits for the result dialog and checks its messages, the files written
 * and the log lines of SignFileClient. A handler added to that logger before each test and removed
 * after it records each message, which is how requests are counted and the PIN session id is read.
 * The cases are a PDF and a text file signed in one session, a missing file, and an empty list
 * that sends nothing.
 */
package md.cts.moldsign.msccm.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.I18n;
import md.cts.moldsign.msccm.MainScreen;
import md.cts.moldsign.msccm.TestSupport;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignMultipleFilesPanelTest {

    // Held here, since JUL keeps its loggers only weakly.
    private static final Logger CLIENT_LOG = Logger.getLogger(SignFileClient.class.getName());

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so the signed outputs
     * written beside the inputs land there too.
     */
    @TempDir
    Path dir;

    /** The client's log lines: each request with its PIN session id or keepPin. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Only the message text is kept; flush and close have nothing to do because nothing is
     * buffered.
     */
    private final Handler recorder = new Handler() {
        @Override
        public void publish(LogRecord record) {
            requests.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * Set by panel on the event thread and disposed in end, so every test must call panel before
     * it finishes.
     */
    private MainScreen screen;

    @BeforeEach
    void start() throws Exception {
        // Calling this in every test starts the service only once, since TestSupport keeps one
        // instance per JVM.
        TestSupport.service();
        CLIENT_LOG.addHandler(recorder);
    }

    @AfterEach
    void end() throws Exception {
        // The handler is removed before disposing, so a failure while disposing still leaves no
        // recorder on the shared logger.
        CLIENT_LOG.removeHandler(recorder);
        SwingUtilities.invokeAndWait(screen::dispose);
    }

    /** The Sign tab of MainScreen, started with -sign and the first file, the others added. */
    private SignMultipleFilesPanel panel(String... files) throws Exception {
        // With no files the window starts without arguments; otherwise the first file goes through
        // the -sign start path.
        SwingUtilities.invokeAndWait(() -> screen = files.length == 0
                ? new MainScreen() : new MainScreen(new String[] {"-sign", files[0]}));
        final SignMultipleFilesPanel panel =
                TestSupport.find(screen.getContentPane(), SignMultipleFilesPanel.class, p -> true);
        SwingUtilities.invokeAndWait(() -> {
            // Starts at 1 because files[0] is already in the list from the constructor.
            for (int i = 1; i < files.length; i++) {
                panel.setSelectedFile("-sign", files[i]);
            }
        });
        return panel;
    }

    @Test
    void signsAPdfAndATextFileInOnePinSession() throws Exception {
        final Path pdf = dir.resolve("doc.pdf");
        // Writes a one-page PDF with OpenPDF so the service has a real document to sign.
        try (OutputStream out = Files.newOutputStream(pdf)) {
            final Document document = new Document();
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("To sign"));
            document.close();
        }
        final Path text = Files.writeString(dir.resolve("note.txt"), "A note");

        // The click is queued on the event thread, so awaitDialog can poll for the modal result
        // dialog without being blocked by it.
        TestSupport.click(TestSupport.button(panel(pdf.toString(), text.toString()), "Sign"));
        final String message = TestSupport.awaitDialog();

        // A PDF is signed into a copy with _signed before the extension, and any other file gets a
        // signature file beside it, e.g. note.txt gives note.txt.xml.
        final Path signedPdf = dir.resolve("doc_signed.pdf");
        final Path signatureFile = dir.resolve("note.txt.xml");
        assertTrue(message.contains(I18n.t("sign.result.signed", pdf, signedPdf)), message);
        assertTrue(message.contains(I18n.t("sign.result.signed", text, signatureFile)), message);
        // ISO-8859-1 maps every byte to one char, so the binary PDF reads without decoding errors;
        // /ByteRange shows that a signature dictionary was embedded.
        assertTrue(Files.readString(signedPdf, java.nio.charset.StandardCharsets.ISO_8859_1).contains("/ByteRange"));
        assertTrue(Files.readString(signatureFile).contains("SignatureValue"));

        // The first POST opens the session, the next one uses it, only the last GET ends it.
        assertEquals(4, requests.size(), requests.toString());
        // Index 0 is the first POST with no session yet, 1 the first job's GET keeping the PIN, 2
        // the second POST carrying the session id, 3 the last GET releasing it.
        assertTrue(requests.get(0).endsWith("pinSessionId:null)"), requests.get(0));
        assertTrue(requests.get(1).endsWith("keepPin:true)"), requests.get(1));
        // Keeps what follows pinSessionId: up to the closing parenthesis, e.g. a line ending
        // pinSessionId:abc) gives abc.
        final String session = requests.get(2).replaceAll(".*pinSessionId:(.*)\\)", "$1");
        assertNotEquals("null", session);
        assertTrue(requests.get(3).endsWith("keepPin:false)"), requests.get(3));

        // That session was open for the second job and is closed now.
        final SignFileClient client = new SignFileClient();
        final SignFileInputModel input = new SignFileInputModel();
        input.setFilesToSign(List.of(text.toString()));
        // A new POST with the old session id is accepted; only fetching that job reports the
        // session as closed.
        final SignFileClient.SignJob later = client.signFilePost(input, session);
        final ServerException closed =
                assertThrows(ServerException.class, () -> client.signFileGet(later.location(), false));
        assertEquals("exception.pin.session_closed", closed.getCode());
    }

    @Test
    void aMissingFileShowsTheErrorWithItsHint() throws Exception {
        // The path is only resolved, never created, so the service reports the file as not found.
        final Path gone = dir.resolve("gone.txt");

        TestSupport.click(TestSupport.button(panel(gone.toString()), "Sign"));
        final String message = TestSupport.awaitDialog();

        assertTrue(message.contains(I18n.t("sign.result.failed", gone)), message);
        // The expected hint comes from ServerException.describe with the same code, so the test
        // follows the client's wording instead of a copied string.
        assertTrue(message.contains(new ServerException("", "exception.sign.file_not_found").describe()), message);
    }

    @Test
    void anEmptyListShowsAMessageAndSendsNothing() throws Exception {
        // With no files the window starts without arguments, so the list is empty when Sign is
        // clicked.
        TestSupport.click(TestSupport.button(panel(), "Sign"));

        assertEquals(I18n.t("sign.err_msg.please_add_files"), TestSupport.awaitDialog());
        // No log line means no request reached SignFileClient; the check runs after the dialog,
        // when the click has been fully handled.
        assertEquals(List.of(), requests);
    }
}
