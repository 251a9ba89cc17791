/*
 * Checks that PdfIntegrityReasons.reason sorts a validator message into a translation key, the
 * page the message names and an English text, and that each key exists in the translations bundle.
 * Messages about changed page content or added pages yield the page number as a string; a message
 * of neither kind falls to integrity.other with no page.
 */
package md.cts.moldsign.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class PdfIntegrityReasonsTest {

    @Test
    void sortsEachKindOfMessageIntoATranslatedKey() {
        check("The content of page 2 was changed after the signature S1",
                "integrity.page_content_changed", "2", "the content of page 2 was changed");
        check("Page 4 was added after the signature S1",
                "integrity.pages_added_removed", "4", "pages were added or removed, from page 4 on");
        check("The revision signed by S1 can't be read",
                "integrity.other", null, "the document was changed in a way that is not allowed");
    }

    private static void check(String message, String key, String page, String english) {
        // Reason is compared with equals, so the key, page and English text must all match.
        assertEquals(new PdfIntegrityReasons.Reason(key, page, english), PdfIntegrityReasons.reason(message));
        assertTrue(ResourceBundle.getBundle("translations").containsKey(key), key);
    }
}
