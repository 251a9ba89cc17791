package md.cts.moldsign.pdf;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.signatures.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The local check of a signed PDF's integrity.
 */
public final class PdfIntegrityValidator {

    private PdfIntegrityValidator() {
    }

    /**
     * Checks each signature against the revision that it signed, then compares each signed
     * revision with the next one, and the last with the whole file. Changed page content and
     * added or removed pages are not allowed; anything else (annotations, form field values,
     * further signatures) is.
     */
    public static Report analyze(byte[] pdf) throws IOException {
        final PdfDocument document = open(pdf);
        try {
            final SignatureUtil util = new SignatureUtil(document);
            final List<String> names = util.getSignatureNames();
            final Map<String, IOException> failures = new LinkedHashMap<>();
            // The signatures whose revisions could be read, and those revisions, in signing order.
            final List<String> signed = new ArrayList<>();
            final List<byte[]> revisions = new ArrayList<>();
            for (String name : names) {
                final InputStream revision = util.extractRevision(name);
                if (revision == null) {
                    failures.put(name, new IOException("The revision signed by " + name + " can't be read"));
                    continue;
                }
                try (revision) {
                    revisions.add(revision.readAllBytes());
                }
                signed.add(name);
                final IOException failure = verify(util, name);
                if (failure != null) {
                    failures.put(name, failure);
                }
            }
            for (int i = 0; i < revisions.size(); i++) {
                final byte[] later = i + 1 < revisions.size() ? revisions.get(i + 1) : pdf;
                final String change = firstChange(revisions.get(i), later);
                if (change != null) {
                    final String before = signed.get(i);
                    return new Report(names, failures,
                            new IOException(change + " after the signature " + before), before);
                }
            }
            return new Report(names, failures, null, null);
        } finally {
            document.close();
        }
    }

    private static PdfDocument open(byte[] pdf) throws IOException {
        return PdfReading.open(() -> new PdfReader(new ByteArrayInputStream(pdf)));
    }

    /** A BrokenSignatureException when the signed bytes don't match, else null. */
    private static IOException verify(SignatureUtil util, String name) {
        try {
            if (!util.readSignatureData(name).verifySignatureIntegrityAndAuthenticity()) {
                return new BrokenSignatureException("The bytes signed by " + name + " don't match the signature");
            }
            return null;
        } catch (GeneralSecurityException | RuntimeException ex) {
            return new IOException("The signature " + name + " can't be checked: " + ex, ex);
        }
    }

    /** The first change from the earlier revision to the later that isn't allowed, or null. */
    private static String firstChange(byte[] earlier, byte[] later) throws IOException {
        final PdfDocument before = open(earlier);
        try {
            final PdfDocument after = open(later);
            try {
                final int pages = before.getNumberOfPages();
                final int now = after.getNumberOfPages();
                if (now > pages) {
                    return "Page " + (pages + 1) + " was added";
                }
                if (now < pages) {
                    return "Page " + (now + 1) + " was removed";
                }
                for (int page = 1; page <= pages; page++) {
                    if (!Arrays.equals(before.getPage(page).getContentBytes(),
                            after.getPage(page).getContentBytes())) {
                        return "The content of page " + page + " was changed";
                    }
                }
                return null;
            } finally {
                after.close();
            }
        } finally {
            before.close();
        }
    }

    /** What analyze found. */
    public static final class Report {
        private final List<String> names;
        private final Map<String, IOException> failures;
        private final IOException modification;
        private final String before;

        private Report(List<String> names, Map<String, IOException> failures, IOException modification,
                String before) {
            this.names = List.copyOf(names);
            this.failures = failures;
            this.modification = modification;
            this.before = before;
        }

        /** The signatures, in signing order. */
        public List<String> signatureNames() { return names; }

        /**
         * A BrokenSignatureException when the signature's bytes don't match its revision, another
         * IOException when its revision can't be read or its signature can't be checked, else null.
         */
        public IOException signatureFailure(String name) { return failures.get(name); }

        /** The first signature failure in signing order, or null. */
        public IOException firstFailure() {
            return failures.isEmpty() ? null : failures.values().iterator().next();
        }

        /** The first change that isn't allowed, or null. */
        public IOException modification() { return modification; }

        /** Whether the signature's revision comes after the change that isn't allowed. */
        public boolean signedAfterModification(String name) {
            return before != null && names.indexOf(name) > names.indexOf(before);
        }

        /** The last signature made before the change that isn't allowed, or null. */
        public String lastSignatureBeforeModification() { return before; }

        public boolean isIntact() { return failures.isEmpty() && modification == null; }
    }
}
