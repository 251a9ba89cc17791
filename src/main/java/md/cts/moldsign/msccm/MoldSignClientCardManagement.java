/*
 * Program entry point: sets up logging, the look and feel and the locale, then opens the main
 * window on the Swing event thread, passing it the arguments recovered by WindowsArgs.
 */
package md.cts.moldsign.msccm;

import com.formdev.flatlaf.FlatLightLaf;

import java.util.Locale;

import javax.swing.SwingUtilities;

import md.cts.moldsign.msccm.properties.PropertiesLoader;
import md.ghesar.WaitDlg;
import md.gov.stisc.LogPrivacy;
import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoldSignClientCardManagement {

    private static final Logger logger = LoggerFactory.getLogger(MoldSignClientCardManagement.class);

    static {
        Single.init();
    }

    public static void main(String args[]) {
        LogPrivacy.install();
        logger.info("main start");
        FlatLightLaf.setup();
        // Set before any window is built so that every translation lookup uses this locale; an
        // empty value gives the root locale.
        final String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        Locale.setDefault(Locale.forLanguageTag(locale));

        startUI(WindowsArgs.recover(args));
        logger.info("main done");
    }

    private static void startUI(String[] args) {
        // main only schedules the window, so "main done" is logged before the window appears.
        SwingUtilities.invokeLater(() -> {
            final MainScreen ms = new MainScreen(args);
            ms.setLocationRelativeTo(null);
            ms.setVisible(true);
            WaitDlg.display(ms);
        });
    }
}
