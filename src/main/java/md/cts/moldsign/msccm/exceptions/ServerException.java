/*
 * Holds a server error message plus an optional trimmed code, and turns them into user-facing text
 * from the "error_messages" bundle. The code is tried as a key first, then the raw message, and
 * finally the raw message itself is returned. A hint is looked up under the same key plus ".hint",
 * and describe joins message and hint under a translated label.
 */
package md.cts.moldsign.msccm.exceptions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ServerException extends Exception {

  private final String code;

  public ServerException(String msg) {
    this(msg, null);
  }

  public ServerException(String msg, String code) {
    super(msg);
    // Null or blank codes are stored as null so lookups fall through to the message key.
    this.code = code != null && !code.isBlank() ? code.trim() : null;
  }

  public String getCode() {
    return code;
  }

  @Override
  public String getLocalizedMessage() {
    var bundle = bundle();
    var byCode = text(bundle, code);
    if (byCode != null) return byCode;
    var byMessage = text(bundle, getMessage());
    return byMessage != null ? byMessage : getMessage();
  }

  public String getHint() {
    var bundle = bundle();
    var key = code != null ? code : getMessage();
    // For example, code "E12" looks up "E12.hint"; with no code, the message text becomes the key.
    return key == null ? null : text(bundle, key + ".hint");
  }

  public String describe() {
    return describe(getLocalizedMessage(), getHint());
  }

  public static String describe(String message, String hint) {
    String text =
        message != null && !message.isBlank()
            ? message
            : text(bundle(), "exception.general.unknown_problem");
    if (hint == null || hint.isBlank()) return text;
    var label =
        text(ResourceBundle.getBundle("translations"), "error.possible_cause");
    // This fallback is used when the "translations" bundle has no such key.
    if (label == null) label = "Possible cause:";
    return text + "\n" + label + " " + hint;
  }

  private static ResourceBundle bundle() {
    return ResourceBundle.getBundle("error_messages");
  }

  private static String text(ResourceBundle bundle, String key) {
    // Null or blank keys return null instead of letting getString throw.
    if (key == null || key.isBlank()) return null;
    try {
      return bundle.getString(key);
    } catch (MissingResourceException ignored) {
      return null;
    }
  }

}
