/*
 * Renders each page of a PDF stream to an image at 96 DPI and shows the pages stacked top to
 * bottom in a scrollable modal dialog owned by the given window. The constructor does all the
 * work. It reads the stream fully, loads it with PDFBox and renders the pages into a panel. Only
 * if that succeeds does it build and show the dialog. A read or render failure is logged and shown
 * as an error box titled with the file name, and no dialog appears.
 */
package md.cts.moldsign.ghesar;

import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import md.cts.moldsign.msccm.I18n;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog that shows the pages of a PDF.
 */
public final class PdfView {
    private static final Logger logger = LoggerFactory.getLogger(PdfView.class);

    public PdfView(Window owner, InputStream pdf, String fileName) {
        final JPanel pages = new JPanel();
        pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
        // The given stream is a try resource, so it is closed on success and on failure; the
        // document can close before the dialog opens because its pages are already images.
        try (InputStream in = pdf; PDDocument document = Loader.loadPDF(in.readAllBytes())) {
            final PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                final JLabel page = new JLabel(new ImageIcon(renderer.renderImageWithDPI(i, 96)));
                page.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                pages.add(page);
            }
        } catch (IOException ex) {
            logger.error("", ex);
            JOptionPane.showMessageDialog(owner, I18n.t("pdfview.err_msg.cannot_show"), fileName,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        final JDialog dlg = new JDialog(owner, fileName, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        final JScrollPane scrollPane = new JScrollPane(pages);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        dlg.getContentPane().add(scrollPane);
        dlg.setSize(900, 700);
        dlg.setLocationRelativeTo(owner);
        // The dialog is application-modal, so this call blocks until the user closes it, and the
        // constructor returns only then.
        dlg.setVisible(true);
    }
}
