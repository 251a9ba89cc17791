/*
 * Stand-in for iText's SignatureUtil (iText is not used here, for its licence): hands on to
 * OpenPDF's AcroFields.
 */
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SignatureUtil {

    private final AcroFields fields;

    public SignatureUtil(PdfDocument document) {
        fields = document.getReader().getOpenPdfReader().getAcroFields();
    }

    /** The names of the signatures, in signing order. */
    public List<String> getSignatureNames() {
        final List<String> names = new ArrayList<>(fields.getSignedFieldNames());
        names.sort(Comparator.comparingInt(fields::getRevision));
        return names;
    }

    public PdfPKCS7 readSignatureData(String signatureName) {
        final PdfDictionary dictionary = fields.getSignatureDictionary(signatureName);
        final PdfName subFilter = dictionary == null ? null : dictionary.getAsName(PdfName.SUBFILTER);
        return new PdfPKCS7(fields.verifySignature(signatureName),
                subFilter != null && "/ETSI.RFC3161".equals(subFilter.toString()));
    }

    public boolean signatureCoversWholeDocument(String name) {
        return fields.signatureCoversWholeDocument(name);
    }

    /** The revision that the signature signed, or null when it can't be read. */
    public InputStream extractRevision(String signatureName) {
        try {
            return fields.extractRevision(signatureName);
        } catch (IOException ex) {
            return null;
        }
    }
}
