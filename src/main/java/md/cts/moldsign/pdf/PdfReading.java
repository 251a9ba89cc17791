package md.cts.moldsign.pdf;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;

import java.io.IOException;

/**
 * Opens PDF documents for reading.
 */
public final class PdfReading {

    /** Gives a new reader on the document's bytes. */
    @FunctionalInterface
    public interface Source {
        PdfReader reader() throws IOException;
    }

    private PdfReading() {
    }

    /** The document opened on the reader that the source gives. */
    public static PdfDocument open(Source source) throws IOException {
        return new PdfDocument(source.reader());
    }
}
