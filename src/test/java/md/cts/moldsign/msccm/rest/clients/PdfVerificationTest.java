/*
 * Checks how PdfVerification turns a VerifyPdfResponseModel into one outcome for the document and
 * a view per signature, and how its rejected and unavailable factories derive the integrity from
 * the code. The helpers fill the models through their setters.
 */
package md.cts.moldsign.msccm.rest.clients;

import static md.cts.moldsign.msccm.rest.clients.PdfVerification.DOCUMENT_MODIFIED;
import static md.cts.moldsign.msccm.rest.clients.PdfVerification.INVALID_SIGNATURE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import md.cts.moldsign.msccm.rest.clients.PdfVerification.Integrity;
import md.cts.moldsign.msccm.rest.clients.PdfVerification.Status;
import md.cts.moldsign.transferobjects.models.PdfSignatureResultModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;

import org.junit.jupiter.api.Test;

class PdfVerificationTest {

    private static PdfSignatureResultModel signature(String name, String status, String code) {
        final PdfSignatureResultModel s = new PdfSignatureResultModel();
        s.setName(name);
        s.setStatus(status);
        s.setCode(code);
        return s;
    }

    private static VerifyPdfResponseModel report(boolean valid, PdfSignatureResultModel... signatures) {
        final VerifyPdfResponseModel m = new VerifyPdfResponseModel();
        m.setValid(valid);
        // List.of copies the array and throws on a null element, so a report never carries null
        // signatures.
        m.setSignatures(List.of(signatures));
        return m;
    }

    @Test
    void fromReportPicksTheDocumentOutcome() {
        // The document is invalid as a whole, yet signature A itself is reported as valid.
        final VerifyPdfResponseModel modified = report(false, signature("A", "VALID", null));
        modified.setIntegrityCode(DOCUMENT_MODIFIED);
        modified.setIntegrityDetail("page 1 changed");
        modified.setModifiedAfter("A");
        final PdfVerification m = PdfVerification.fromReport(modified);
        assertEquals(Status.REJECTED, m.status());
        assertEquals(Integrity.MODIFIED, m.integrity());
        assertEquals("A", m.modifiedAfter());
        // The modification belongs to the document, after A, so A's own view stays verified.
        assertTrue(m.forSignature("A").isVerified());

        // Without an integrity code, the outcome takes its code and name from B, the signature
        // with status INVALID. The integrity stays INTACT because the code concerns the
        // certificate, not the bytes.
        final PdfVerification rejected = PdfVerification.fromReport(report(false,
                signature("A", "VALID", null), signature("B", "INVALID", "exception.certificate.untrusted")));
        assertEquals("exception.certificate.untrusted", rejected.code());
        assertEquals("B", rejected.signatureName());
        assertEquals(Integrity.INTACT, rejected.integrity());
        assertTrue(rejected.rejects("B"));
        assertFalse(rejected.rejects("A"));

        final PdfVerification valid = PdfVerification.fromReport(report(true,
                signature("A", "INVALID", null)));
        assertTrue(valid.isVerified());
        // A valid document still keeps A's INVALID status in A's own view. Since A has no code,
        // INVALID_SIGNATURE stands in its place.
        assertEquals(INVALID_SIGNATURE, valid.forSignature("A").code());
    }

    @Test
    void integrityFollowsTheCode() {
        // The code decides the integrity. DOCUMENT_MODIFIED gives MODIFIED. INVALID_SIGNATURE
        // gives BROKEN_SIGNATURE with a detail and UNKNOWN without one. Any other code gives
        // INTACT, and an unavailable service gives UNKNOWN.
        assertEquals(Integrity.MODIFIED, PdfVerification.rejected(DOCUMENT_MODIFIED, null, null).integrity());
        assertEquals(Integrity.BROKEN_SIGNATURE,
                PdfVerification.rejected(INVALID_SIGNATURE, null, "A", "bytes differ").integrity());
        assertEquals(Integrity.UNKNOWN, PdfVerification.rejected(INVALID_SIGNATURE, null, "A").integrity());
        assertEquals(Integrity.INTACT,
                PdfVerification.rejected("exception.certificate.untrusted", null, "A").integrity());
        assertEquals(Integrity.UNKNOWN, PdfVerification.unavailable("down").integrity());
    }

    @Test
    void rejectsWithoutAMapByTheSignatureName() {
        // A rejection with no signature name rejects every name. One with a name rejects only that
        // name.
        assertTrue(PdfVerification.rejected(INVALID_SIGNATURE, null, null).rejects("any"));
        final PdfVerification named = PdfVerification.rejected(INVALID_SIGNATURE, null, "A");
        assertTrue(named.rejects("A"));
        assertFalse(named.rejects("B"));
    }
}
