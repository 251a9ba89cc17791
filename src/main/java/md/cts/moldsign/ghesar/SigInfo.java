/*
 * Holds one signature's name, PKCS#7 data and whole-document flag, and parse fills in the signer's
 * name, organisation and serial number from the certificate subject, the signing time and two
 * validity flags. The public result fields keep their defaults until parse runs.
 */
package md.cts.moldsign.ghesar;

import com.itextpdf.signatures.PdfPKCS7;

import ghesar.DNParser;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import md.cts.moldsign.msccm.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Details of a single PDF signature, filled in by {@link #parse()}.
 */
public final class SigInfo {
  private static final Logger logger = LoggerFactory.getLogger(SigInfo.class);
  public final String signatureName;
  public final PdfPKCS7 pdfPk;
  public final boolean whole;
  public X509Certificate signCert;
  public String personName, organization, serialNumber, formattedDate;
  public boolean isValid, isTimestampValid;
  public Instant signInstant;

  public SigInfo(String signatureName, PdfPKCS7 pdfPk, boolean whole) {
    this.signatureName = signatureName;
    this.pdfPk = pdfPk;
    this.whole = whole;
  }

  public void parse() {
    signCert = pdfPk.getSigningCertificate();
    final DNParser subject = new DNParser(signCert.getSubjectX500Principal().toString());
    personName = subject.get("CN");
    serialNumber = subject.get("SERIALNUMBER");
    organization = subject.get("O");
    final Calendar c = pdfPk.getSignDate();
    if (c != null)
      signInstant = c.toInstant();
    // Gives an unpadded day, full month name in the default locale, 24-hour time and an offset
    // such as +0200 in the system zone.
    var formatter = DateTimeFormatter
        .ofPattern("d MMMM yyyy, HH:mm:ss xx", Locale.getDefault())
	.withZone(ZoneId.systemDefault());
    formattedDate = signInstant == null
	  ? I18n.t("siginfo.date_unknown") : formatter.format(signInstant);
    try {
      // If verification throws, the error is logged and isValid keeps its previous value, false on
      // a fresh object.
      isValid = pdfPk.verifySignatureIntegrityAndAuthenticity();
    } catch (GeneralSecurityException ex) {
      logger.error("", ex);
    }
    try {
      // Valid when there is no timestamp token or this is a timestamp signature; only otherwise is
      // the imprint checked.
      isTimestampValid = pdfPk.getTimeStampTokenInfo() == null
			 || pdfPk.isTsp()
			 || pdfPk.verifyTimestampImprint();
    } catch (GeneralSecurityException ex) {
      logger.error("", ex);
    }

  }
}
