package md.cts.moldsign.msccm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class WindowsArgsTest {

    @Test
    void splitFollowsTheWindowsRules() {
        assertEquals(List.of("C:\\Program Files\\app.exe", "-sign", "a b.pdf"),
                WindowsArgs.split("\"C:\\Program Files\\app.exe\" -sign \"a b.pdf\""));
        // Doubled quotes inside quotes, and a quote that only toggles quoting.
        assertEquals(List.of("app", "a\"b", "ab cd", ""), WindowsArgs.split("app \"a\"\"b\" a\"b c\"d \"\""));
        // Backslashes are literal except before a quote: 2n give n and toggle, 2n+1 give n and a quote.
        assertEquals(List.of("app", "C:\\dir\\", "a\\\"b", "x\\y"),
                WindowsArgs.split("app \"C:\\dir\\\\\" a\\\\\\\"b x\\y"));
    }

    @Test
    void recoverTakesTheWideArgumentsOnlyWhenAllMatch() {
        final String[] ansi = {"-sign", "r?sum?.pdf"};
        assertArrayEquals(new String[] {"-sign", "résumé.pdf"},
                WindowsArgs.recover(ansi, "java.exe -cp lib app.Main -sign résumé.pdf"));
        final String[] other = {"-sign", "a.pdf"};
        assertSame(other, WindowsArgs.recover(other, "java.exe app.Main -sign b.pdf"));
    }
}
