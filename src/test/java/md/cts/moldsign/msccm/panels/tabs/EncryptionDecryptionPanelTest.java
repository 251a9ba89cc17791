/*
 * Drives the encryption tab end to end: each test builds a MainScreen on the Swing thread from a
 * command-line action and a file, finds its EncryptionDecryptionPanel, types into text fields
 * picked by component name, clicks Start and reads the text of the dialog that follows. The
 * password test encrypts, deletes the plain file, fails once with a wrong password and then
 * decrypts back to the original bytes. The certificate test does the same round trip with the
 * card's certificate file. The last test checks that each missing or wrong input is reported and
 * that no file gets written.
 */
package md.cts.moldsign.msccm.panels.tabs;

import static md.cts.moldsign.msccm.TestSupport.awaitDialog;
import static md.cts.moldsign.msccm.TestSupport.button;
import static md.cts.moldsign.msccm.TestSupport.click;
import static md.cts.moldsign.msccm.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import md.cts.moldsign.msccm.MainScreen;
import md.cts.moldsign.msccm.TestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import signingservice.Card;

class EncryptionDecryptionPanelTest {

    /**
     * Labels and the panel's own messages are looked up by key, so the tests follow the bundles in
     * use. ERRORS is read with the same keys as the codes CryptoJobs throws, such as
     * exception.crypto.wrong_password.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("translations");
    private static final ResourceBundle ERRORS = ResourceBundle.getBundle("error_messages");

    /**
     * JUnit gives each test a new empty folder. The last test counts its entries, so every file a
     * test makes has to stay inside it.
     */
    @TempDir
    Path dir;

    /** The panel of a MainScreen started with the action and the file. */
    private static EncryptionDecryptionPanel open(String action, Object file) throws Exception {
        TestSupport.service();
        // A one-element array lets the lambda, which runs on the event thread, hand the screen
        // back, since a lambda can't assign a local variable.
        final MainScreen[] screen = new MainScreen[1];
        // invokeAndWait blocks until the constructor has finished on the event dispatch thread, so
        // the screen is complete before find runs. String.valueOf turns both a Path and the empty
        // string of the input test into the second argument.
        SwingUtilities.invokeAndWait(() -> screen[0] = new MainScreen(new String[] {action, String.valueOf(file)}));
        // The predicate accepts any match, so the first EncryptionDecryptionPanel found in the
        // content pane is the one returned.
        return find(screen[0].getContentPane(), EncryptionDecryptionPanel.class, p -> true);
    }

    private static void fill(EncryptionDecryptionPanel panel, String field, String text) throws Exception {
        // The field is chosen by its component name, e.g. "password" or "passwordRepeat", and its
        // text is set on the event thread.
        SwingUtilities.invokeAndWait(() -> find(panel, JTextComponent.class, f -> field.equals(f.getName())).setText(text));
    }

    /** Clicks Start and returns the dialog's text. */
    private static String start(EncryptionDecryptionPanel panel) throws Exception {
        click(button(panel, TEXTS.getString("encryption.btn.start")));
        // All tests judge the outcome by this dialog text: either its ending, which holds the
        // written file's path, or the whole message.
        return awaitDialog();
    }

    @Test
    void passwordRoundTripAndWrongPassword() throws Exception {
        final Path file = Files.writeString(dir.resolve("notes.txt"), "secret notes\n");
        final byte[] original = Files.readAllBytes(file);
        // notes.txt is expected to become notes.txt.enc beside it, which is the name CryptoJobs
        // builds by appending ".enc".
        final EncryptionDecryptionPanel encrypt = open("-encr_pass", file);
        fill(encrypt, "password", "right one");
        fill(encrypt, "passwordRepeat", "right one");
        final Path encrypted = dir.resolve("notes.txt.enc");
        assertTrue(start(encrypt).endsWith(encrypted.toString()));
        // The plain file has to go, because decryption refuses to write over an existing target.
        // Its absence also lets the wrong-password step show that nothing was written.
        Files.delete(file);

        final EncryptionDecryptionPanel decrypt = open("-decr_pass", encrypted);
        fill(decrypt, "password", "wrong one");
        final String wrong = start(decrypt);
        // The dialog must hold both the message and its hint. The second argument puts the actual
        // text into the failure report.
        assertTrue(wrong.contains(ERRORS.getString("exception.crypto.wrong_password")), wrong);
        assertTrue(wrong.contains(ERRORS.getString("exception.crypto.wrong_password.hint")), wrong);
        // A failed tag check writes nothing, so notes.txt is still missing here.
        assertFalse(Files.exists(file));

        // The same panel is used again with only the password changed. Decryption needs no
        // repeated password.
        fill(decrypt, "password", "right one");
        assertTrue(start(decrypt).endsWith(file.toString()));
        assertArrayEquals(original, Files.readAllBytes(file));
    }

    @Test
    void certificateRoundTrip() throws Exception {
        // Binary content with a zero byte and a 0xff byte, so the byte comparison covers more than
        // text.
        final Path file = Files.write(dir.resolve("data.bin"), new byte[] {0, 1, 2, (byte) 0xff, 42});
        final byte[] original = Files.readAllBytes(file);
        final EncryptionDecryptionPanel encrypt = open("-encr_cert", file);
        // card.cer sits in the folder Card.folder() names. It holds the card's own certificate, so
        // the card's key can later open the .p7m.
        fill(encrypt, "certificateFile", Card.folder().resolve("card.cer").toString());
        final Path encrypted = dir.resolve("data.bin.p7m");
        assertTrue(start(encrypt).endsWith(encrypted.toString()));
        Files.delete(file);

        // Certificate decryption needs only the file. Dropping the .p7m suffix gives data.bin
        // back.
        assertTrue(start(open("-decr_cert", encrypted)).endsWith(file.toString()));
        assertArrayEquals(original, Files.readAllBytes(file));
    }

    @Test
    void inputChecksStopBeforeAnyRequest() throws Exception {
        final Path file = Files.writeString(dir.resolve("plain.txt"), "plain");
        // An empty path makes the very first check fail.
        final EncryptionDecryptionPanel panel = open("-encr_pass", "");
        // Each click reports only the first failing check, in the order file, password, matching
        // repeat.
        assertEquals(TEXTS.getString("encryption.err_msg.please_select_file"), start(panel));

        fill(panel, "filePath", file.toString());
        assertEquals(TEXTS.getString("encryption.err_msg.please_enter_password"), start(panel));

        fill(panel, "password", "one");
        fill(panel, "passwordRepeat", "two");
        assertEquals(TEXTS.getString("encryption.err_msg.passwords_differ"), start(panel));

        // A new certificate screen with a valid file but no certificate gives the certificate
        // message.
        assertEquals(TEXTS.getString("encryption.err_msg.please_select_certificate"),
                start(open("-encr_cert", file)));
        // Only plain.txt is left, which shows that none of the four clicks wrote an .enc or .p7m
        // file.
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }
}
