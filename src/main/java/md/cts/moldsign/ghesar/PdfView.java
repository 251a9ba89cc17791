package md.cts.moldsign.ghesar;

import java.awt.Window;
import java.io.InputStream;

/**
 * A dialog that shows the pages of a PDF.
 */
public final class PdfView {

    public PdfView(Window owner, InputStream pdf, String fileName) {
    }
}
