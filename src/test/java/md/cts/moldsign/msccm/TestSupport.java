package md.cts.moldsign.msccm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import signingservice.SigningService;

/**
 * Shared by the tests: the stand-in service, started once a JVM, and the Swing steps of a user.
 */
public final class TestSupport {

    private static SigningService service;

    private TestSupport() {
    }

    /** The stand-in service, started at the first call. */
    public static synchronized SigningService service() throws Exception {
        if (service == null) {
            service = SigningService.start();
        }
        return service;
    }

    /** The first component below root of the type that the test accepts. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button below root with that text. */
    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks later on the event thread, since the click may open a modal dialog. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for a modal dialog to show and to be done (a ProgressBarDialog has an enabled Close
     * button by then), returns its text (a ProgressBarDialog's message alone) and closes it.
     */
    public static String awaitDialog() throws Exception {
        final long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && done((JDialog) w)) {
                    final JTextComponent message = find(((JDialog) w).getContentPane(), JTextComponent.class,
                            m -> "message".equals(m.getName()));
                    final String text = message != null ? message.getText() : text((JDialog) w);
                    SwingUtilities.invokeAndWait(w::dispose);
                    return text;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog came");
    }

    private static boolean done(JDialog dialog) {
        final AbstractButton close = find(dialog.getContentPane(), AbstractButton.class,
                b -> "Close".equals(b.getText()));
        return close == null || close.isEnabled();
    }

    /** The texts of the labels, text fields and option pane messages below the dialog. */
    public static String text(Container root) {
        final List<String> texts = new ArrayList<>();
        collect(root, texts);
        return String.join("\n", texts);
    }

    private static void collect(Container root, List<String> texts) {
        for (Component c : root.getComponents()) {
            if (c instanceof JOptionPane) {
                texts.add(String.valueOf(((JOptionPane) c).getMessage()));
            } else if (c instanceof JLabel) {
                texts.add(((JLabel) c).getText());
            } else if (c instanceof JTextComponent) {
                texts.add(((JTextComponent) c).getText());
            }
            if (c instanceof Container && !(c instanceof JOptionPane)) {
                collect((Container) c, texts);
            }
        }
    }
}
