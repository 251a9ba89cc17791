/*
 * Part of the stand-in for the signing service (see SigningService): /sign/pdf signs a PDF with the
 * card key through OpenPDF, and /sign/file writes XML signature files.
 */
package signingservice;

import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Map;

import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;

final class SigningJobs {

    /** Room for the PKCS#7 signature in the PDF. */
    private static final int SIGNATURE_SIZE = 8192;

    private SigningJobs() {
    }

    static void register(SigningService service) {
        final Card card = service.getCard();
        service.register("/sign/pdf", SignPdfInputModel.class, input -> signPdf(card, input), true);
    }

    static Path existing(String file) throws ServiceError {
        if (file == null || !Files.isRegularFile(Path.of(file))) {
            throw new ServiceError("exception.sign.file_not_found", "The file to sign does not exist");
        }
        return Path.of(file);
    }

    /** Signs in append mode beside the original, as name_signed.pdf (or name_signed(2).pdf, ...). */
    private static SignPdfResponseModel signPdf(Card card, SignPdfInputModel input) throws Exception {
        final Path original = existing(input.getOriginalFile());
        final PdfReader reader;
        try {
            reader = new PdfReader(original.toString());
        } catch (IOException | RuntimeException ex) {
            throw new ServiceError("exception.sign.not_pdf", "The file is not a PDF document");
        }
        final String name = original.getFileName().toString();
        final String base = name.toLowerCase().endsWith(".pdf") ? name.substring(0, name.length() - 4) : name;
        Path target = original.resolveSibling(base + "_signed.pdf");
        for (int i = 2; Files.exists(target); i++) {
            target = original.resolveSibling(base + "_signed(" + i + ").pdf");
        }
        try (OutputStream out = Files.newOutputStream(target)) {
            final PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
            final PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            final Calendar now = Calendar.getInstance();
            final Certificate[] chain = {card.getCertificate()};
            appearance.setCrypto(null, chain, null, PdfSignatureAppearance.SELF_SIGNED);
            appearance.setSignDate(now);
            final PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
            dictionary.setDate(new PdfDate(now));
            dictionary.setName(PdfPKCS7.getSubjectFields(card.getCertificate()).getField("CN"));
            appearance.setCryptoDictionary(dictionary);
            appearance.preClose(Map.of(PdfName.CONTENTS, SIGNATURE_SIZE * 2 + 2));

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream range = appearance.getRangeStream()) {
                digest.update(range.readAllBytes());
            }
            final byte[] hash = digest.digest();
            final PdfPKCS7 pkcs7 = new PdfPKCS7(card.getKey(), chain, null, "SHA256", null, false);
            final byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, now, null);
            pkcs7.update(attributes, 0, attributes.length);
            final byte[] encoded = pkcs7.getEncodedPKCS7(hash, now);
            final byte[] contents = new byte[SIGNATURE_SIZE];
            System.arraycopy(encoded, 0, contents, 0, encoded.length);
            final PdfDictionary update = new PdfDictionary();
            update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
            appearance.close(update);
        } catch (Exception ex) {
            Files.deleteIfExists(target);
            throw ex;
        } finally {
            reader.close();
        }
        final SignPdfResponseModel response = new SignPdfResponseModel();
        response.setSignedFile(target.toString());
        return response;
    }
}
