/*
 * Stand-in for outside code that can't be had here: hides the user's home folder in log lines.
 */
package md.gov.stisc;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class LogPrivacy {

    private LogPrivacy() {
    }

    /** Log lines of the java.util.logging root handlers show the home folder as ~. */
    public static void install() {
        final String home = System.getProperty("user.home");
        for (Handler handler : LogManager.getLogManager().getLogger("").getHandlers()) {
            final Formatter inner = handler.getFormatter() != null ? handler.getFormatter() : new SimpleFormatter();
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    final String line = inner.format(record);
                    return home == null || home.isEmpty() ? line : line.replace(home, "~");
                }
            });
        }
    }
}
