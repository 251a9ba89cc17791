package md.cts.moldsign.pdf;

/**
 * Sorts the technical messages of {@link PdfIntegrityValidator} into translatable reasons.
 */
public final class PdfIntegrityReasons {

    /**
     * @param key     the translations key, which takes the page as {0}
     * @param page    the page that the message names, or null
     * @param english the text for when the key is missing
     */
    public record Reason(String key, String page, String english) {
    }

    private PdfIntegrityReasons() {
    }

    public static Reason reason(String technicalMessage) {
        throw new UnsupportedOperationException("not yet written");
    }
}
