package md.cts.moldsign.pdf;

import java.io.IOException;
import java.util.List;

/**
 * The local check of a signed PDF's integrity.
 */
public final class PdfIntegrityValidator {

    private PdfIntegrityValidator() {
    }

    public static Report analyze(byte[] pdf) throws IOException {
        throw new IOException("not yet written");
    }

    /** What analyze found. */
    public static final class Report {
        public List<String> signatureNames() { return List.of(); }
        public IOException signatureFailure(String name) { return null; }
        public IOException firstFailure() { return null; }
        public IOException modification() { return null; }
        public boolean signedAfterModification(String name) { return false; }
        public String lastSignatureBeforeModification() { return null; }
        public boolean isIntact() { return false; }
    }
}
