/*
 * Represents the outcome of checking a signed PDF, either for one signature or for the whole
 * document, and builds it from the server's verification report. fromReport turns each signature
 * entry into a verified or rejected instance and chooses a document-level outcome from the
 * integrity fields or from the first rejected signature. It then packs both into one instance
 * through report. Callers query that instance with forSignature, rejects, integrity and
 * isTimestampRejection, and rejection texts come from describe through resource bundles with
 * fallbacks.
 */
package md.cts.moldsign.msccm.rest.clients;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import md.cts.moldsign.msccm.I18n;
import md.cts.moldsign.transferobjects.models.PdfSignatureResultModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;

/**
 * The fields signatures, modifiedAfter and reported stay null for instances made by the
 * five-argument constructor; forSignature, rejects and integrity use that null to tell a single
 * result from a full report.
 */
public record PdfVerification(PdfVerification.Status status, String code, String message,
                              String signatureName, String detail,
                              Map<String, PdfVerification> signatures,
                              String modifiedAfter, PdfVerification.Integrity reported) {

    private static final String TIMESTAMP_PREFIX = "exception.signatures.timestamp_";

    public static final String DOCUMENT_MODIFIED =
            "exception.signatures.verification.document_modified";

    public static final String INVALID_SIGNATURE =
            "exception.signatures.verification.invalid_signature";

    public enum Status {
        VERIFIED,
        REJECTED,
        UNAVAILABLE
    }

    public enum Integrity {
        INTACT,
        MODIFIED,
        BROKEN_SIGNATURE,
        UNKNOWN
    }

    public PdfVerification(final Status status, final String code, final String message,
                           final String signatureName, final String detail) {
        this(status, code, message, signatureName, detail, null, null, null);
    }

    public static PdfVerification verified() {
        return new PdfVerification(Status.VERIFIED, null, null, null, null);
    }

    public static PdfVerification rejected(final String code, final String serverMessage,
                                           final String signatureName) {
        return rejected(code, serverMessage, signatureName, null);
    }

    public static PdfVerification rejected(final String code, final String serverMessage,
                                           final String signatureName, final String detail) {
        return new PdfVerification(Status.REJECTED, code, describe(code, serverMessage),
                signatureName, detail);
    }

    public static PdfVerification unavailable(final String reason) {
        return new PdfVerification(Status.UNAVAILABLE, null, reason, null, null);
    }

    public static PdfVerification report(final Map<String, PdfVerification> signatures,
                                         final PdfVerification document,
                                         final String modifiedAfter,
                                         final Integrity integrity) {
        // Copies the document outcome's fields and wraps a copy of the signature map in an
        // unmodifiable insertion-ordered map, so later changes to the caller's map do not show
        // through; signatures must be non-null.
        return new PdfVerification(document.status(), document.code(), document.message(),
                document.signatureName(), document.detail(),
                Collections.unmodifiableMap(new LinkedHashMap<>(signatures)),
                modifiedAfter, integrity);
    }

    public static PdfVerification fromReport(final VerifyPdfResponseModel model) {
        Map<String, PdfVerification> signatures = new LinkedHashMap<>();
        PdfSignatureResultModel firstRejected = null;
        // Entries without a name are skipped because the name is the map key; a repeated name
        // replaces the earlier value but keeps its first position.
        for(PdfSignatureResultModel signature : model.getSignatures()) {
            if(signature == null || signature.getName() == null) {
                continue;
            }
            // Any status other than exactly "VALID", including null, counts as a rejection, and a
            // missing code defaults to INVALID_SIGNATURE.
            if("VALID".equals(signature.getStatus())) {
                signatures.put(signature.getName(), verified());
            } else {
                signatures.put(signature.getName(),
                        rejected(
                                signature.getCode() != null ? signature.getCode() : INVALID_SIGNATURE,
                                signature.getMessage(), signature.getName(), signature.getDetail()));
                if(firstRejected == null) {
                    firstRejected = signature;
                }
            }
        }
        Integrity integrity;
        PdfVerification document;
        // A non-null integrity code takes precedence: DOCUMENT_MODIFIED maps to MODIFIED,
        // INVALID_SIGNATURE to BROKEN_SIGNATURE and anything else to UNKNOWN, and the document is
        // rejected using the integrity fields.
        if(model.getIntegrityCode() != null) {
            integrity = DOCUMENT_MODIFIED.equals(model.getIntegrityCode()) ? Integrity.MODIFIED
                    : INVALID_SIGNATURE.equals(model.getIntegrityCode()) ? Integrity.BROKEN_SIGNATURE
                    : Integrity.UNKNOWN;
            document = rejected(model.getIntegrityCode(), model.getIntegrityMessage(),
                    model.getIntegritySignature(), model.getIntegrityDetail());
        } else {
            integrity = Integrity.INTACT;
            // When integrity is intact, the document takes the first rejected signature's entry
            // only if the model is not valid; for example, valid=true with one rejected signature
            // still yields a verified document.
            document = model.isValid() || firstRejected == null
                    ? verified() : signatures.get(firstRejected.getName());
        }
        // Covers a report marked invalid that produced no rejection, such as one with an empty
        // signature list; a generic rejection with no code or signature name replaces the verified
        // outcome.
        if(!model.isValid() && document.isVerified()) {
            return report(signatures, rejected(null, null, null),
                    model.getModifiedAfter(), integrity);
        }
        return report(signatures, document, model.getModifiedAfter(), integrity);
    }

    public PdfVerification forSignature(final String name) {
        if(signatures == null) {
            return this;
        }
        // A name missing from a full report yields UNAVAILABLE with a localized reason, or with
        // the English text when the key is not found.
        PdfVerification own = signatures.get(name);
        if(own != null) {
            return own;
        }
        String reason;
        try {
            reason = I18n.t("siginfo.verification_incomplete");
        } catch(MissingResourceException ex) {
            reason = "Verification incomplete";
        }
        return unavailable(reason);
    }

    public Integrity integrity() {
        if(reported != null) {
            return reported;
        }
        // Without a reported value, integrity is derived from status and code: certificate and
        // timestamp codes leave the content INTACT, and INVALID_SIGNATURE counts as broken only
        // when a detail is present.
        if(status == Status.VERIFIED) {
            return Integrity.INTACT;
        }
        if(status != Status.REJECTED || code == null) {
            return Integrity.UNKNOWN;
        }
        if(DOCUMENT_MODIFIED.equals(code)) {
            return Integrity.MODIFIED;
        }
        if(INVALID_SIGNATURE.equals(code)) {
            return detail != null ? Integrity.BROKEN_SIGNATURE : Integrity.UNKNOWN;
        }
        if(code.startsWith("exception.certificate.") || code.startsWith(TIMESTAMP_PREFIX)) {
            return Integrity.INTACT;
        }
        return Integrity.UNKNOWN;
    }

    public boolean isVerified() {
        return status == Status.VERIFIED;
    }

    public boolean rejects(final String name) {
        if(signatures != null) {
            return forSignature(name).status == Status.REJECTED;
        }
        // Without a signature map, a rejection with no signature name applies to every name; for
        // example, rejected(c, m, null) rejects any name, while one naming "Sig1" rejects only
        // "Sig1".
        return status == Status.REJECTED
                && (signatureName == null || signatureName.equals(name));
    }

    public boolean isTimestampRejection() {
        return code != null && code.startsWith(TIMESTAMP_PREFIX);
    }

    /**
     * Tries, in order, the error_messages bundle entry for the code, a non-blank server message,
     * the raw code, a localized generic text and finally an English fallback; for example, a null
     * code with message "  " ends at the generic text.
     */
    private static String describe(final String code, final String serverMessage) {
        if(code != null) {
            try {
                return ResourceBundle.getBundle("error_messages").getString(code);
            } catch(MissingResourceException ignored) {
            }
        }
        if(serverMessage != null && !serverMessage.isBlank()) {
            return serverMessage;
        }
        if(code != null) {
            return code;
        }
        try {
            return I18n.t("siginfo.rejected_generic");
        } catch(MissingResourceException ignored) {
            return "The signature was rejected";
        }
    }
}
