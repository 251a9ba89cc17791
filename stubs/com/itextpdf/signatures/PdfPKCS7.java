/*
 * Stand-in for iText's PdfPKCS7 (iText is not used here, for its licence): hands on to OpenPDF's
 * PdfPKCS7.
 */
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.tsp.TimeStampToken;

public class PdfPKCS7 {

    private final com.lowagie.text.pdf.PdfPKCS7 pkcs7;
    private final boolean tsp;

    PdfPKCS7(com.lowagie.text.pdf.PdfPKCS7 pkcs7, boolean tsp) {
        this.pkcs7 = pkcs7;
        this.tsp = tsp;
    }

    public X509Certificate getSigningCertificate() {
        return pkcs7.getSigningCertificate();
    }

    public Calendar getSignDate() {
        return pkcs7.getSignDate();
    }

    /** Whether the signed bytes match the signature. */
    public boolean verifySignatureIntegrityAndAuthenticity() throws GeneralSecurityException {
        return pkcs7.verify();
    }

    /** The timestamp's content, or null when the signature has no timestamp token. */
    public TSTInfo getTimeStampTokenInfo() {
        final TimeStampToken token = pkcs7.getTimeStampToken();
        return token == null ? null : token.getTimeStampInfo().toASN1Structure();
    }

    /** Whether the signature is itself a document timestamp (SubFilter ETSI.RFC3161). */
    public boolean isTsp() {
        return tsp;
    }

    public boolean verifyTimestampImprint() throws GeneralSecurityException {
        return pkcs7.verifyTimestampImprint();
    }

    public String getReason() {
        return pkcs7.getReason();
    }

    public String getLocation() {
        return pkcs7.getLocation();
    }
}
