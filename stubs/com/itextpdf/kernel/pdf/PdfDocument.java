/*
 * Stand-in for iText's PdfDocument (iText is not used here, for its licence): a document read by
 * the OpenPDF reader behind a PdfReader.
 */
package com.itextpdf.kernel.pdf;

public class PdfDocument {

    private final PdfReader reader;

    public PdfDocument(PdfReader reader) {
        this.reader = reader;
    }

    public PdfReader getReader() {
        return reader;
    }

    public int getNumberOfPages() {
        return reader.getOpenPdfReader().getNumberOfPages();
    }

    /** The page, counted from 1. */
    public PdfPage getPage(int pageNum) {
        return new PdfPage(reader, pageNum);
    }

    public void close() {
        reader.getOpenPdfReader().close();
    }
}
