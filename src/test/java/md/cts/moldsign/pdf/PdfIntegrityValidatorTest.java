/*
 * Runs PdfIntegrityValidator.analyze on three-page PDFs made with OpenPDF and signed through
 * SignFileClient. A single signature on an untouched file gives an intact report. A page changed
 * by an incremental update and then signed again gives a modification placed between the two
 * signatures. A changed byte inside the signed range gives a BrokenSignatureException for that
 * signature and no modification.
 */
package md.cts.moldsign.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import md.cts.moldsign.msccm.TestSupport;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local integrity check on PDFs signed through the Sign job's client and the stand-in. */
public class PdfIntegrityValidatorTest {

    @TempDir
    Path dir;

    @Test
    void signedPdfIsIntact() throws Exception {
        final PdfIntegrityValidator.Report report = PdfIntegrityValidator.analyze(sign(unsigned(dir, "a.pdf")));
        assertEquals(1, report.signatureNames().size());
        assertNull(report.firstFailure());
        assertNull(report.modification());
        assertTrue(report.isIntact());
    }

    @Test
    void pageChangedBetweenTwoSignatures() throws Exception {
        // The update that rewrites page 2 is appended after the first signature, and c.pdf is then
        // signed again. So the change falls between signature one and signature two.
        final byte[] changed = changePage(sign(unsigned(dir, "b.pdf")), 2);
        final PdfIntegrityValidator.Report report = PdfIntegrityValidator.analyze(sign(write("c.pdf", changed)));
        final List<String> names = report.signatureNames();
        assertEquals(2, names.size());
        // Neither signature's own bytes are broken, so there is no failure. The change shows only
        // as a modification.
        assertNull(report.firstFailure());
        assertFalse(report.isIntact());
        // The modification's message names the page, which PdfIntegrityReasons reads back as "2".
        assertEquals("2", PdfIntegrityReasons.reason(report.modification().getMessage()).page());
        assertEquals(names.get(0), report.lastSignatureBeforeModification());
        assertFalse(report.signedAfterModification(names.get(0)));
        assertTrue(report.signedAfterModification(names.get(1)));
    }

    @Test
    void changedSignedByteBreaksTheSignature() throws Exception {
        final byte[] pdf = sign(unsigned(dir, "d.pdf"));
        // A digit of the creation date, inside the range that the signature signed
        final int at = new String(pdf, StandardCharsets.ISO_8859_1).indexOf("/CreationDate(D:") + 17;
        // '1' becomes '2' and any other digit becomes '1' (e.g. '0' to '1'), so the byte always
        // changes.
        pdf[at] = (byte) (pdf[at] == '1' ? '2' : '1');
        final PdfIntegrityValidator.Report report = PdfIntegrityValidator.analyze(pdf);
        final String name = report.signatureNames().get(0);
        // assertSame requires that firstFailure be the very object recorded for that signature.
        assertInstanceOf(BrokenSignatureException.class, report.signatureFailure(name));
        assertSame(report.signatureFailure(name), report.firstFailure());
        // The broken byte counts as a signature failure, not as a modification.
        assertNull(report.modification());
        assertFalse(report.isIntact());
    }

    /** A PDF of three pages, each with its number in its text. */
    public static Path unsigned(Path dir, String name) throws Exception {
        final Path file = dir.resolve(name);
        // document.close() finishes the PDF, and the try block then closes the stream, so the file
        // is complete before it is returned.
        try (OutputStream out = Files.newOutputStream(file)) {
            final Document document = new Document();
            PdfWriter.getInstance(document, out);
            document.open();
            for (int page = 1; page <= 3; page++) {
                document.newPage();
                document.add(new Paragraph("The text of page " + page));
            }
            document.close();
        }
        return file;
    }

    private Path write(String name, byte[] pdf) throws Exception {
        return Files.write(dir.resolve(name), pdf);
    }

    /** Signs the file as the Sign tab does, and gives the signed PDF. */
    public static byte[] sign(Path file) throws Exception {
        TestSupport.service();
        final SignFileClient client = new SignFileClient();
        final SignPdfInputModel input = new SignPdfInputModel();
        input.setOriginalFile(file.toString());
        // signPdfPost returns a location. signPdfGet fetches the result for that location, whose
        // getSignedFile is the path of the signed PDF that is read back.
        final String signed = client.signPdfGet(client.signPdfPost(input, null).location(), false).getSignedFile();
        return Files.readAllBytes(Path.of(signed));
    }

    /** Writes new text over the page's text, by an incremental update. */
    public static byte[] changePage(byte[] pdf, int page) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last argument, true, makes an appending stamper. It keeps the original bytes and
        // adds an update, so an earlier signature's range is untouched. '\0' keeps the PDF
        // version.
        final PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out, '\0', true);
        final PdfContentByte over = stamper.getOverContent(page);
        // A white rectangle, 300 by 40 points from (30, 780), counted from the page's lower left,
        // covers the original line before the new text is written at (36, 790).
        over.setColorFill(Color.WHITE);
        over.rectangle(30, 780, 300, 40);
        over.fill();
        over.setColorFill(Color.BLACK);
        over.beginText();
        over.setFontAndSize(BaseFont.createFont(), 12);
        over.setTextMatrix(36, 790);
        over.showText("Changed text");
        over.endText();
        // close writes the update into out, so toByteArray must come after it.
        stamper.close();
        return out.toByteArray();
    }
}
