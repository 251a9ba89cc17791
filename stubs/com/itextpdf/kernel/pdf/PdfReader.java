/*
 * Stand-in for iText's PdfReader (iText is not used here, for its licence): hands on to OpenPDF.
 */
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader {

    private final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(InputStream is) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(is);
    }

    /** The OpenPDF reader that this one hands on to. */
    public com.lowagie.text.pdf.PdfReader getOpenPdfReader() {
        return reader;
    }

    public void close() throws IOException {
        reader.close();
    }
}
