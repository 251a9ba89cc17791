package md.cts.moldsign.pdf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sorts the technical messages of {@link PdfIntegrityValidator} into translatable reasons.
 */
public final class PdfIntegrityReasons {

    private static final Pattern CONTENT_CHANGED = Pattern.compile("^The content of page (\\d+) was changed");
    private static final Pattern PAGES_CHANGED = Pattern.compile("^Page (\\d+) was (?:added|removed)");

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
        if (technicalMessage != null) {
            Matcher matcher = CONTENT_CHANGED.matcher(technicalMessage);
            if (matcher.find()) {
                return new Reason("integrity.page_content_changed", matcher.group(1),
                        "the content of page " + matcher.group(1) + " was changed");
            }
            matcher = PAGES_CHANGED.matcher(technicalMessage);
            if (matcher.find()) {
                return new Reason("integrity.pages_added_removed", matcher.group(1),
                        "pages were added or removed, from page " + matcher.group(1) + " on");
            }
        }
        return new Reason("integrity.other", null, "the document was changed in a way that is not allowed");
    }
}
