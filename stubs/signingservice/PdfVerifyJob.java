/*
 * Part of the stand-in for the signing service (see SigningService): the verification of a signed
 * PDF, POST /sign/pdf/verify.
 */
package signingservice;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import md.cts.moldsign.msccm.rest.clients.PdfVerification;
import md.cts.moldsign.pdf.BrokenSignatureException;
import md.cts.moldsign.pdf.PdfIntegrityValidator;
import md.cts.moldsign.pdf.PdfReading;
import md.cts.moldsign.transferobjects.models.PdfSignatureResultModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;

final class PdfVerifyJob {

    static final String INVALID_SIGNATURE = PdfVerification.INVALID_SIGNATURE;
    static final String DOCUMENT_MODIFIED = PdfVerification.DOCUMENT_MODIFIED;
    static final String UNTRUSTED = "exception.certificate.untrusted";
    static final String UNREADABLE = "exception.signatures.verification.unreadable_pdf";

    private PdfVerifyJob() {
    }

    static void register(SigningService service) {
        service.register("/sign/pdf/verify", VerifyPdfInputModel.class,
                input -> verify(service.getCard().getCertificate(), input.getFile()), false);
    }

    static VerifyPdfResponseModel verify(X509Certificate card, String file) throws ServiceError {
        final byte[] bytes;
        final PdfIntegrityValidator.Report report;
        final List<PdfSignatureResultModel> results = new ArrayList<>();
        try {
            bytes = Files.readAllBytes(Path.of(file));
            report = PdfIntegrityValidator.analyze(bytes);
            final PdfDocument document =
                    PdfReading.open(() -> new PdfReader(new ByteArrayInputStream(bytes)));
            try {
                final SignatureUtil util = new SignatureUtil(document);
                for (String name : util.getSignatureNames()) {
                    results.add(check(card, report, util, name));
                }
            } finally {
                document.close();
            }
        } catch (IOException | RuntimeException ex) {
            throw new ServiceError(UNREADABLE, "The file is not a readable PDF")
                    .header("error-detail", encode(String.valueOf(ex.getMessage())));
        }

        final VerifyPdfResponseModel model = new VerifyPdfResponseModel();
        model.setSignatures(results);
        final IOException modification = report.modification();
        final IOException failure = report.firstFailure();
        if (modification != null) {
            model.setIntegrityCode(DOCUMENT_MODIFIED);
            model.setIntegrityMessage("The document was modified after it was signed");
            model.setIntegrityDetail(modification.getMessage());
            model.setModifiedAfter(report.lastSignatureBeforeModification());
        } else if (failure != null) {
            final boolean broken = failure instanceof BrokenSignatureException;
            model.setIntegrityCode(broken ? INVALID_SIGNATURE : DOCUMENT_MODIFIED);
            model.setIntegrityMessage(broken ? "A signature does not match the bytes that it signed"
                    : "A signed revision of the document cannot be read");
            for (String name : report.signatureNames()) {
                if (report.signatureFailure(name) == failure) {
                    model.setIntegritySignature(name);
                }
            }
            model.setIntegrityDetail(failure.getMessage());
        }
        model.setValid(report.isIntact()
                && results.stream().allMatch(r -> "VALID".equals(r.getStatus())));
        return model;
    }

    /**
     * The verdict on one signature: the integrity report (which has already compared its bytes),
     * then its certificate.
     */
    private static PdfSignatureResultModel check(X509Certificate card,
            PdfIntegrityValidator.Report report, SignatureUtil util, String name) {
        final PdfSignatureResultModel result = new PdfSignatureResultModel();
        result.setName(name);
        final IOException failure = report.signatureFailure(name);
        if (failure != null) {
            return reject(result, failure instanceof BrokenSignatureException
                    ? INVALID_SIGNATURE : DOCUMENT_MODIFIED, failure.getMessage(), failure.getMessage());
        }
        try {
            final PdfPKCS7 pkcs7 = util.readSignatureData(name);
            if (report.signedAfterModification(name)) {
                final IOException modification = report.modification();
                return reject(result, DOCUMENT_MODIFIED,
                        "The signature was made after a change that is not permitted",
                        modification == null ? null : modification.getMessage());
            }
            final X509Certificate certificate = pkcs7.getSigningCertificate();
            if (!card.equals(certificate)) {
                return reject(result, UNTRUSTED, "The signer's certificate is not trusted",
                        certificate == null ? null : certificate.getSubjectX500Principal().toString());
            }
        } catch (Exception ex) {
            return reject(result, INVALID_SIGNATURE, "The signature cannot be read",
                    String.valueOf(ex.getMessage()));
        }
        result.setStatus("VALID");
        return result;
    }

    private static PdfSignatureResultModel reject(PdfSignatureResultModel result, String code,
            String message, String detail) {
        result.setStatus("INVALID");
        result.setCode(code);
        result.setMessage(message);
        result.setDetail(detail);
        return result;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
