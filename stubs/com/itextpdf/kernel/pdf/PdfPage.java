/*
 * Stand-in for iText's PdfPage (iText is not used here, for its licence): a page of the document
 * read by the OpenPDF reader behind a PdfReader.
 */
package com.itextpdf.kernel.pdf;

import java.io.IOException;

public class PdfPage {

    private final PdfReader reader;
    private final int pageNumber;

    PdfPage(PdfReader reader, int pageNumber) {
        this.reader = reader;
        this.pageNumber = pageNumber;
    }

    /** The page's content streams, decoded and joined. */
    public byte[] getContentBytes() throws IOException {
        return reader.getOpenPdfReader().getPageContent(pageNumber);
    }
}
