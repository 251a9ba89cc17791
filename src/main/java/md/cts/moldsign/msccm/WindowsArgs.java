package md.cts.moldsign.msccm;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recovers the program arguments from the UTF-16 command line on Windows.
 *
 * The arguments handed to {@code main} may have characters outside the ANSI code page replaced.
 * The UTF-16 command line from {@code GetCommandLineW} still holds them, so it is split and its
 * last tokens are used instead, provided each one matches the corresponding argument apart from
 * such replaced characters. Otherwise the original arguments are kept.
 */
final class WindowsArgs {

    private static final Logger logger = LoggerFactory.getLogger(WindowsArgs.class);

    private WindowsArgs() {
    }

    /** The arguments as supplied to {@code main}, replaced by their UTF-16 form where it can be recovered. */
    static String[] recover(String[] args) {
        if (args.length == 0 || !System.getProperty("os.name", "").startsWith("Windows"))
            return args;
        // Catches Throwable rather than Exception, so an Error while loading the native library
        // also leads to the fallback.
        try {
            return recover(args, Kernel32.INSTANCE.GetCommandLineW().getWideString(0));
        } catch (Throwable ex) {
            // Fall back to the arguments as received.
            logger.warn("Cannot read the UTF-16 command line", ex);
            return args;
        }
    }

    /**
     * @param args        the arguments as received by {@code main}
     * @param commandLine the full UTF-16 command line
     * @return the matching arguments from the command line, or {@code args} if any does not match
     */
    static String[] recover(String[] args, String commandLine) {
        final List<String> tokens = split(commandLine);
        if (tokens.size() < args.length)
            return args;
        // The command line can hold more tokens than main receives, such as the java launcher and
        // its options, so only the tail is used. For java -jar app.jar -sign f.pdf and two
        // arguments, the tokens are -sign and f.pdf.
        final String[] wide = tokens.subList(tokens.size() - args.length, tokens.size())
                .toArray(new String[0]);

        for (int i = 0; i < args.length; i++) {
            // One mismatch rejects every token, so recovered and received arguments are never
            // mixed.
            if (!lossyCopyOf(args[i], wide[i])) {
                logger.warn("The UTF-16 command line does not match the arguments; keeping them");
                return args;
            }
        }
        return wide;
    }

    /**
     * Whether {@code ansi} may be a lossy copy of {@code wide}: same length, and every character
     * that differs is a non-ASCII character in {@code wide}.
     */
    static boolean lossyCopyOf(String ansi, String wide) {
        // Characters are compared position by position, so the lengths must agree.
        if (ansi.length() != wide.length())
            return false;
        for (int i = 0; i < ansi.length(); i++) {
            final char a = ansi.charAt(i);
            final char w = wide.charAt(i);
            if (a == w)
                continue;
            // An ASCII character is in every ANSI code page, so a difference there means a
            // different argument. r?sum?.pdf matches résumé.pdf, but a.pdf does not match b.pdf.
            if (w < 0x80)
                return false;
        }
        return true;
    }

    /**
     * Splits a Windows command line into the program name and its arguments: spaces and tabs
     * separate, quotes group, backslashes escape only before a quote, and a doubled quote inside
     * quotes is a literal quote.
     */
    static List<String> split(String commandLine) {
        final List<String> tokens = new ArrayList<>();
        final int n = commandLine.length();
        int i = 0;
        final StringBuilder program = new StringBuilder();
        if (i < n && commandLine.charAt(i) == '"') {
            // while inside a quoted program name, the backslashes are not special and the matching quote ends the name
            for (i = i + 1; i < n && commandLine.charAt(i) != '"'; i++)
                program.append(commandLine.charAt(i));
            // Steps over the closing quote. With no closing quote the rest of the line is the
            // name, and i passes n, which ends the loop below.
            i = i + 1;
        } else {
            while (i < n && commandLine.charAt(i) != ' ' && commandLine.charAt(i) != '\t')
                program.append(commandLine.charAt(i++));
        }
        tokens.add(program.toString());

        while (true) {
            while (i < n && (commandLine.charAt(i) == ' ' || commandLine.charAt(i) == '\t'))
                i++;
            if (i >= n)
                return tokens;
            final StringBuilder token = new StringBuilder();
            boolean quoted = false;
            while (i < n) {
                final char c = commandLine.charAt(i);
                if (!quoted && (c == ' ' || c == '\t'))
                    break;
                if (c == '\\') {
                    int backslashes = 0;
                    while (i < n && commandLine.charAt(i) == '\\') {
                        backslashes++;
                        i++;
                    }
                    if (i < n && commandLine.charAt(i) == '"') {
                        // 2n backslashes before a quote give n backslashes and leave the quote to
                        // toggle quoting. 2n+1 backslashes give n backslashes and a literal quote,
                        // so three backslashes and a quote give one backslash and a quote.
                        token.append("\\".repeat(backslashes / 2));
                        if (backslashes % 2 == 1) {
                            token.append('"');
                            i++;                                // the odd backslash escapes the quote
                        }                                       // else: the matching quote is handled below
                    } else {
                        token.append("\\".repeat(backslashes)); // backslash is literal
                    }
                } else if (c == '"') {
                    // Inside quotes a doubled quote is a literal quote and quoting continues, e.g.
                    // "a""b" gives a"b.
                    if (quoted && i + 1 < n && commandLine.charAt(i + 1) == '"') {
                        token.append('"');
                        i += 2;
                    } else {
                        // A quote only toggles quoting and does not end the token, e.g. a"b c"d
                        // gives ab cd.
                        quoted = !quoted;
                        i++;
                    }
                } else {
                    token.append(c);
                    i++;
                }
            }
            // Added even when empty, so "" yields an empty argument.
            tokens.add(token.toString());
        }
    }

    private interface Kernel32 extends StdCallLibrary {

        /**
         * Loaded on first use of INSTANCE, which happens only after the Windows check in recover.
         */
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

        Pointer GetCommandLineW();
    }
}
