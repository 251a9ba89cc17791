package md.cts.moldsign.msccm;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import md.cts.moldsign.pdf.PdfIntegrityReasons;

/**
 * Localised text for the GUI, taken from the {@code translations} bundle.
 */
public final class I18n {

    private I18n() {
    }

    /**
     * Looks up a text by key, in the current default locale, and fills in any arguments.
     *
     * {@code ResourceBundle.getBundle} uses {@code Locale.getDefault()} on every call,
     * so switching the language through {@code Locale.setDefault} takes effect on the next lookup.
     */
    public static String t(String key, Object... args) {
        final String pattern = ResourceBundle.getBundle("translations").getString(key);
        // Without arguments the pattern is returned untouched, so quotes and braces show as
        // written; with arguments MessageFormat applies its quoting, e.g. it''s {0} with 5 gives
        // it's 5.
        return args.length == 0 ? pattern : new MessageFormat(pattern, Locale.getDefault()).format(args);
    }

    /**
     * The translated form of a technical integrity message, as classified by
     * {@link PdfIntegrityReasons}.
     */
    public static String integrityReason(String technicalMessage) {
        final PdfIntegrityReasons.Reason reason = PdfIntegrityReasons.reason(technicalMessage);
        try {
            // The page is always passed, as an empty string when absent, so this text always goes
            // through MessageFormat.
            return t(reason.key(), reason.page() != null ? reason.page() : "");
        } catch (MissingResourceException ex) {
            // No translation for this reason; fall back to the English text.
            return reason.english();
        }
    }
}
