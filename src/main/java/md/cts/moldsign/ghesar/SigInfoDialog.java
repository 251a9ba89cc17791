/*
 * Shows a modal dialog that reports on each signature of a PDF and gives an overall integrity
 * verdict. show opens a waiting dialog and takes the document bytes. A SwingWorker sends them to
 * the remote verification service, falling back to a local integrity check when the service
 * reports itself unavailable. On the event thread it builds a dialog instance, stores the outcome
 * in the verification and locallyIntact fields, and calls init. init builds one toggle button per
 * signature plus a summary button, and an HTML label that showText or the summary text fills.
 * state classifies each signature for the icons, the verdict and the detail text.
 */
package md.cts.moldsign.ghesar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import md.cts.moldsign.msccm.I18n;
import md.cts.moldsign.msccm.rest.clients.PdfVerification;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.pdf.BrokenSignatureException;
import md.cts.moldsign.pdf.PdfIntegrityValidator;
import md.ghesar.Resource;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one dialog: done() writes verification and locallyIntact before init, and
 * state, integrity and showText only read them afterwards.
 */
public final class SigInfoDialog {
   private static final Logger logger = LoggerFactory.getLogger(SigInfoDialog.class);
   private JDialog dlg;
   /**
    * A JLabel rather than a text area, because its text is HTML built by showText and the summary
    * listener; the scroll pane around it handles long content.
    */
   private JLabel textArea;
   /**
    * Name of the signature whose revision View PDF extracts; set to null while the summary is
    * shown, so the button does nothing.
    */
   private String activeSignatureName;

   /**
    * Default used when the background task throws: init still gets a non-null, unavailable
    * verification to render.
    */
   private PdfVerification verification = PdfVerification.unavailable(I18n.t("siginfo.not_performed"));
   private PdfFile pdfFile;
   /** True when the remote service was unavailable and the local check found the file intact. */
   private boolean locallyIntact;

   /**
    * Per-signature states the info panel can present.
    */
   private enum SigState { VALID, INVALID, UNVERIFIED }

   /**
    * Instances are created only inside show's done() callback.
    */
   private SigInfoDialog() {
   }

   public static void show(Window parent, final PdfFile pdfFile) {
      // The waiting dialog is modal, so setVisible at the end blocks the caller's event handling
      // until done() disposes it; the worker is started before that so it runs meanwhile.
      final JDialog waiting = new JDialog(parent, I18n.t("siginfo.waiting.title"), Dialog.ModalityType.APPLICATION_MODAL);
      waiting.add(new JLabel(I18n.t("siginfo.waiting.text"), SwingConstants.CENTER));
      waiting.setSize(420, 100);
      waiting.setLocationRelativeTo(parent);
      // Ignoring the window frame's close button keeps the waiting dialog up until verification
      // finishes.
      waiting.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

      // The bytes are fetched on the calling thread, and only this array is handed to the
      // background task.
      final byte[] snapshot = pdfFile.getDocumentBytes();
      new SwingWorker<SigInfoOutcome, Void>() {
         @Override
         protected SigInfoOutcome doInBackground() {
            PdfVerification result = SignaturesClient.verifyPdf(snapshot);
            // Any status other than UNAVAILABLE, accepted or rejected, is shown as the service
            // returned it, without a local check.
            if (result.status() != PdfVerification.Status.UNAVAILABLE) {
               return new SigInfoOutcome(result, false);
            }
            // The remote message is passed down so signatures the local check cannot judge still
            // show why the service was not used.
            PdfVerification local = localIntegrity(snapshot, result.message());
            if (local != null) {
               // Problem found locally -- report it without the remote service
               return new SigInfoOutcome(local, false);
            }
            // Local check found nothing wrong: keep the service's unavailable result, but flag
            // locallyIntact so integrity() reports INTACT.
            return new SigInfoOutcome(result, true);
         }

         @Override
         protected void done() {
            // Disposed first, so the waiting dialog is closed before the modal info dialog opens.
            waiting.dispose();
            SigInfoDialog sigView = new SigInfoDialog();
            try {
               SigInfoOutcome outcome = get();
               sigView.verification = outcome.verification();
               sigView.locallyIntact = outcome.locallyIntact();
            } catch (Exception ex) {
               logger.warn("PDF verification failed", ex);
            }
            sigView.init(parent, pdfFile);
         }
      }.execute();
      waiting.setVisible(true);
   }

   /**
    * Runs a local, offline integrity check when the remote validation service is unreachable.
    *
    * @return a {@link PdfVerification} describing the problem found locally (or a rejection when the
    *         check itself fails), or {@code null} when the document is intact locally
    */
   private static PdfVerification localIntegrity(byte[] snapshot, String unavailable) {
      // True only when no BC provider was installed; the finally block then removes only the
      // provider added here, leaving one installed elsewhere in place.
      boolean registered = Security.getProvider("BC") == null;
      if (registered) {
         Security.addProvider(new BouncyCastleProvider());
      }
      try {
         PdfIntegrityValidator.Report report = PdfIntegrityValidator.analyze(snapshot);
         // Returning null tells the worker to keep the remote unavailable result and mark it
         // locally intact.
         if (report.isIntact()) {
            return null;
         }
         // Per-signature findings in report order, so each signature can show its own outcome.
         Map<String, PdfVerification> signatures = new LinkedHashMap<>();
         IOException modification = report.modification();
         String failedSignature = null;
         // Each signature gets exactly one entry. Its own failure becomes INVALID_SIGNATURE for a
         // BrokenSignatureException and DOCUMENT_MODIFIED otherwise. A signature made after the
         // modification gets DOCUMENT_MODIFIED with the modification's message. Anything else
         // stays unavailable.
         for (String name : report.signatureNames()) {
            IOException own = report.signatureFailure(name);
            if (own != null) {
               signatures.put(name, PdfVerification.rejected(
                     (own instanceof BrokenSignatureException)
                           ? PdfVerification.INVALID_SIGNATURE
                           : PdfVerification.DOCUMENT_MODIFIED,
                     null, name, own.getMessage()));
               // Reference comparison finds the signature whose failure is the report's first
               // failure; that name goes on the overall rejection below.
               if (own == report.firstFailure()) {
                  failedSignature = name;
               }
            } else if (report.signedAfterModification(name)) {
               signatures.put(name, PdfVerification.rejected(
                     PdfVerification.DOCUMENT_MODIFIED,
                     null, name, modification != null ? modification.getMessage() : null));
            } else {
               // Nothing proven locally for this signature
               signatures.put(name, PdfVerification.unavailable(unavailable));
            }
         }
         // A document modification takes precedence over individual signature failures.
         // modifiedAfter is set to the last signature made before the change, so the summary can
         // name the signer.
         if (modification != null) {
            return PdfVerification.report(signatures,
                  PdfVerification.rejected(PdfVerification.DOCUMENT_MODIFIED,
                        null, null, modification.getMessage()),
                  report.lastSignatureBeforeModification(),
                  PdfVerification.Integrity.MODIFIED);
         }
         // Without a modification, the first failure decides the overall result: a broken
         // signature gives BROKEN_SIGNATURE integrity, any other failure gives MODIFIED.
         IOException failure = report.firstFailure();
         boolean broken = failure instanceof BrokenSignatureException;
         return PdfVerification.report(signatures,
               PdfVerification.rejected(broken
                     ? PdfVerification.INVALID_SIGNATURE
                     : PdfVerification.DOCUMENT_MODIFIED,
                     null, failedSignature, failure.getMessage()),
               null,
               broken ? PdfVerification.Integrity.BROKEN_SIGNATURE : PdfVerification.Integrity.MODIFIED);
      } catch (IOException | RuntimeException ex) {
         logger.warn("Local PDF integrity check failed", ex);
         return PdfVerification.rejected(PdfVerification.DOCUMENT_MODIFIED,
               null, null, ex.getMessage() != null ? ex.getMessage() : ex.toString());
      } finally {
         if (registered) {
            Security.removeProvider("BC");
         }
      }
   }

   /**
    * Integrity as the summary shows it: an unknown integrity counts as intact when the local
    * check found the file intact.
    */
   private PdfVerification.Integrity integrity() {
      PdfVerification.Integrity integrity = verification.integrity();
      return (integrity == PdfVerification.Integrity.UNKNOWN && locallyIntact)
            ? PdfVerification.Integrity.INTACT
            : integrity;
   }

   /**
    * Appends why the document is not unchanged: a broken signature or a classified integrity
    * reason ({@link I18n#integrityReason}), each followed by the technical detail in gray;
    * without a detail, the verification message.
    */
   private static void appendModificationReason(StringBuilder sb, PdfVerification verification) {
      // Every branch escapes its text; escape turns a null detail or signature name into an empty
      // string rather than the word null.
      String detail = verification.detail();
      if (verification.integrity() == PdfVerification.Integrity.BROKEN_SIGNATURE) {
         sb.append("<span color=\"red\"> - ")
               .append(I18n.t("siginfo.broken_signature", escape(verification.signatureName())))
               .append("</span><br>");
         sb.append("<span color=\"gray\"> - ")
               .append(I18n.t("siginfo.technical_detail", escape(detail)))
               .append("</span><br>");
      } else if (detail != null) {
         sb.append("<span color=\"red\"> - ")
               .append(I18n.t("siginfo.not_permitted", escape(I18n.integrityReason(detail))))
               .append("</span><br>");
         sb.append("<span color=\"gray\"> - ")
               .append(I18n.t("siginfo.technical_detail", escape(detail)))
               .append("</span><br>");
      } else {
         sb.append("<span color=\"red\"> - ")
               .append(escape(verification.message()))
               .append("</span><br>");
      }
   }

   /**
    * The signature's own content and timestamp flags are checked first, so a local mismatch is
    * INVALID whatever the service said. For example, isValid true but isTimestampValid false gives
    * INVALID before forSignature is consulted.
    */
   private SigState state(SigInfo sig) {
      if (!sig.isValid || !sig.isTimestampValid) {
         return SigState.INVALID;
      }
      PdfVerification own = verification.forSignature(sig.signatureName);
      if (own.isVerified()) {
         return SigState.VALID;
      }
      // Neither verified nor rejected for this name, for instance when the service was
      // unavailable: UNVERIFIED.
      if (own.rejects(sig.signatureName)) {
         return SigState.INVALID;
      }
      return SigState.UNVERIFIED;
   }

   /**
    * Draws a 32x32 amber disk with a white "?" for UNVERIFIED signatures and the not-checked
    * summary, so no image resource is needed.
    */
   private static Image unverifiedIcon() {
      BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setColor(new Color(0xF0A000));
      g.fillOval(1, 1, 30, 30);
      g.setColor(Color.WHITE);
      g.setFont(new Font("SansSerif", Font.BOLD, 22));
      FontMetrics fm = g.getFontMetrics();
      // Centres the glyph: x = (32 - width) / 2. The baseline sits at (32 - height) / 2 + ascent,
      // so a line box 26 high with ascent 20 gets its baseline at 3 + 20 = 23.
      g.drawString("?", (32 - fm.stringWidth("?")) / 2, (32 - fm.getHeight()) / 2 + fm.getAscent());
      g.dispose();
      return img;
   }

   private static String escape(String value) {
      // "&" is replaced first, so the entities added by the later replacements are not escaped a
      // second time; null becomes "".
      return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
   }

   /**
    * Only the value is escaped; the field name comes from I18n.
    */
   private static void appendField(StringBuilder sb, String name, String value) {
      sb.append(name);
      sb.append(":  ");
      sb.append(escape(value));
      sb.append("<br>");
   }

   private void init(Window parent, final PdfFile pdfFile) {
      this.pdfFile = pdfFile;

      // DISPOSE_ON_CLOSE together with the Escape binding and the Close button means every way out
      // disposes the dialog.
      dlg = new JDialog(parent, I18n.t("siginfo.title", pdfFile.getFileName()), Dialog.ModalityType.APPLICATION_MODAL);
      // Escape disposes the dialog, the same as the Close button and the window frame.
      dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape works whichever child
      // component has focus.
      dlg.getRootPane().registerKeyboardAction(
            e -> dlg.dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
      Container pane = dlg.getContentPane();
      JPanel leftPanel = new JPanel();
      BoxLayout boxLayout = new BoxLayout(leftPanel, BoxLayout.Y_AXIS);
      leftPanel.setLayout(boxLayout);
      leftPanel.setBorder(new EmptyBorder(5, 5, 5, 0));
      // The left column is fixed at 300x220 preferred size; signature buttons and the summary
      // button stack vertically in it.
      leftPanel.setMinimumSize(new Dimension(300, 220));
      leftPanel.setPreferredSize(new Dimension(300, 220));
      pane.add(leftPanel, BorderLayout.LINE_START);

      JPanel centerPanel = new JPanel(new BorderLayout());
      pane.add(centerPanel, BorderLayout.CENTER);
      centerPanel.setBorder(new EmptyBorder(0, 5, 5, 5));

      JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
      centerPanel.add(topPanel, BorderLayout.PAGE_START);

      JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
      centerPanel.add(bottomPanel, BorderLayout.PAGE_END);

      JButton button = new JButton(I18n.t("btn.close"));
      button.addActionListener(e -> dlg.dispose());
      bottomPanel.add(button);

      final JButton buttonViewPDF = new JButton(I18n.t("siginfo.btn.view_pdf"));
      // Shows the revision covered by the selected signature. The click does nothing while the
      // summary is selected, or when no revision stream is returned for the name.
      buttonViewPDF.addActionListener(ev -> {
         if (activeSignatureName != null) {
            InputStream input = pdfFile.extractRevision(activeSignatureName);
            if (input != null)
               new PdfView(parent, input, pdfFile.getFileName());
         }
      });
      topPanel.add(buttonViewPDF);

      textArea = new JLabel();
      textArea.setVerticalAlignment(SwingConstants.TOP);
      textArea.setBorder(new EmptyBorder(2, 2, 2, 2));

      JScrollPane scrollPane = new JScrollPane(textArea);
      scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
      centerPanel.add(scrollPane, BorderLayout.CENTER);

      // verdict starts true only for INTACT, which includes unknown integrity with locallyIntact
      // set. Any INVALID signature in the loop clears it.
      PdfVerification.Integrity integrity = integrity();
      boolean verdict = integrity == PdfVerification.Integrity.INTACT;
      ButtonGroup buttonGroup = new ButtonGroup();
      // Buttons follow signList order; the ButtonGroup keeps a single signature toggle selected.
      for (int i = 0; i < pdfFile.signList.size(); i++) {
         SigInfo sig = pdfFile.signList.get(i);
         final String lab = "<html><body>" + escape(sig.personName) + "<br>" + sig.formattedDate + "</body></html>";
         JToggleButton b = new JToggleButton(lab);
         b.setHorizontalAlignment(SwingConstants.LEFT);
         SigState state = state(sig);
         Image img = switch (state) {
            case VALID -> Resource.getImage("/check.png");
            case INVALID -> Resource.getImage("/delete.png");
            case UNVERIFIED -> unverifiedIcon();
         };
         if (state == SigState.INVALID) {
            verdict = false;  // invalidity of one signature also invalidates the whole file
         }
         if (img != null) {
            b.setIcon(new ImageIcon(img));
         }
         // Selecting a signature re-enables View PDF, which the summary button disables.
         b.addActionListener(e -> {
            activeSignatureName = sig.signatureName;
            showText(sig);
            buttonViewPDF.setEnabled(true);
         });
         buttonGroup.add(b);
         leftPanel.add(b);

         // Preselecting the first signature fills the text area when the dialog opens. With an
         // empty signList the area stays blank and activeSignatureName stays null.
         if (i == 0) {
            b.setSelected(true);
            activeSignatureName = sig.signatureName;
            showText(sig);
         }
      }
      // Summary note
      final String txt;
      String lab = "<html><body><b>";
      boolean integrityUnknown = (integrity == PdfVerification.Integrity.UNKNOWN);
      Image img;
      // The header has three outcomes: green when the verdict holds, amber when integrity is
      // unknown, and red otherwise. Red includes INTACT integrity with one invalid signature.
      if (verdict) {
         lab += "<span color=\"green\">" + I18n.t("siginfo.summary.unchanged") + "</span>";
         img = Resource.getImage("/check.png");
      } else if (integrityUnknown) {
         lab += "<span color=\"#B07000\">" + I18n.t("siginfo.summary.not_checked") + "</span>";
         img = unverifiedIcon();
      } else {
         lab += "<span color=\"red\">" + I18n.t("siginfo.summary.failed") + "</span>";
         img = Resource.getImage("/delete.png");
      }
      lab += "</b></body></html>";
      JButton b = new JButton(lab);
      b.setHorizontalAlignment(SwingConstants.LEFT);
      if (img != null) {
         b.setIcon(new ImageIcon(img));
      }
      // Detail text for the summary. Integrity problems list their reasons. Unknown integrity
      // shows the verification message or a fallback. Any remaining case, for example INTACT with
      // an invalid signature, shows only the not-confirmed line.
      if (verdict) {
         txt = "<html><span color=\"green\">" + I18n.t("siginfo.doc.unchanged");
      } else if (integrity == PdfVerification.Integrity.MODIFIED
            || integrity == PdfVerification.Integrity.BROKEN_SIGNATURE) {
         StringBuilder sb = new StringBuilder("<html><b color=\"red\">" + I18n.t("siginfo.doc.not_confirmed") + "</b><br>");
         appendModificationReason(sb, verification);
         // The signer is named only for MODIFIED, and only when the verification knows which
         // signature preceded the change.
         if (integrity == PdfVerification.Integrity.MODIFIED && verification.modifiedAfter() != null) {
            sb.append("<span color=\"red\"> - ").append(I18n.t("siginfo.doc.modified_after",
                  escape(signerLabel(pdfFile, verification.modifiedAfter())))).append("</span><br>");
         }
         if (integrity == PdfVerification.Integrity.MODIFIED) {
            sb.append("<br>").append(I18n.t("siginfo.doc.allowed_changes"));
         }
         txt = sb.toString();
      } else if (integrityUnknown) {
         // The check was not performed or not completed.
         txt = "<html><b color=\"#B07000\">" + I18n.t("siginfo.doc.not_checked") + "</b><br> - "
               + escape(verification.message() != null
                     ? verification.message()
                     : I18n.t("siginfo.verification_incomplete"));
      } else {
         txt = "<html><span color=\"red\">" + I18n.t("siginfo.doc.not_confirmed");
      }
      // The summary covers no single revision, so it clears the active signature and disables View
      // PDF.
      b.addActionListener(e -> {
         activeSignatureName = null;
         textArea.setText(txt);
         buttonViewPDF.setEnabled(false);
      });
      leftPanel.add(b);

      // The dialog is sized and centred before the modal setVisible, which blocks until it is
      // disposed.
      dlg.setSize(1200, 540);
      dlg.setLocationRelativeTo(parent);
      dlg.setVisible(true);
   }

   /**
    * Maps a {@link PdfVerification#modifiedAfter()} signature name back to a
    * signer label for the summary text.
    */
   private static String signerLabel(PdfFile pdfFile, String signatureName) {
      // Returns the first signature with a matching name; the raw name is the fallback when none
      // matches. The caller only passes a non-null modifiedAfter().
      for (SigInfo sig : pdfFile.signList) {
         if (signatureName.equals(sig.signatureName)) {
            return sig.personName + ", " + sig.formattedDate;
         }
      }
      return signatureName;
   }

   private void showText(SigInfo sig) {
      final StringBuilder sb = new StringBuilder();
      sb.append("<html>");

      SigState state = state(sig);
      // Per-signature result. This local variable shadows the field, so the lines below use the
      // signature's own verification.
      PdfVerification verification = this.verification.forSignature(sig.signatureName);
      boolean rejectedHere = verification.rejects(sig.signatureName);

      switch (state) {
         case VALID:
            sb.append("<b color=\"green\">").append(I18n.t("siginfo.sig.valid")).append("</b><br>");
            sb.append(" - ").append(I18n.t("siginfo.sig.valid_detail")).append("<br>");
            break;
         case INVALID:
            // A content mismatch found locally takes precedence over any service rejection.
            if (!sig.isValid) {
               sb.append("<b color=\"red\">").append(I18n.t("siginfo.sig.invalid")).append("</b><br>");
               sb.append("<span color=\"red\"> - ").append(I18n.t("siginfo.sig.content_mismatch")).append("</span><br>");
            } else if (rejectedHere && verification.integrity() == PdfVerification.Integrity.MODIFIED) {
               // The signed revision is intact, but the document was modified afterwards.
               sb.append("<b color=\"red\">").append(I18n.t("siginfo.sig.doc_modified")).append("</b><br>");
               sb.append(" - ").append(I18n.t("siginfo.sig.intact_revision")).append("<br>");
               appendModificationReason(sb, verification);
               sb.append("<span color=\"gray\"> - ").append(I18n.t("siginfo.sig.trust_not_checked")).append("</span><br>");
            } else {
               sb.append("<b color=\"red\">").append(I18n.t("siginfo.sig.invalid")).append("</b><br>");
               // Timestamp rejections are left to the timestamp line below, so the reason is not
               // printed twice.
               if (rejectedHere && !verification.isTimestampRejection()) {
                  // Rejection not caused by the timestamp: show its reason here.
                  sb.append("<span color=\"red\"> - ").append(escape(verification.message())).append("</span><br>");
               }
            }
            break;
         case UNVERIFIED:
            sb.append("<b color=\"#B07000\">").append(I18n.t("siginfo.sig.unverified")).append("</b><br>");
            // Rejected elsewhere: the service stopped at another signature, whose name and message
            // explain why this one was not checked.
            if (verification.status() == PdfVerification.Status.REJECTED) {
               sb.append(" - ")
                     .append(I18n.t("siginfo.sig.stopped_at",
                           escape(verification.signatureName()), escape(verification.message())))
                     .append("<br>");
            } else {
               sb.append(" - ").append(escape(verification.message())).append("<br>");
            }
            break;
      }

      // Checked in order: no timestamp token, a local timestamp mismatch, a service rejection of
      // the timestamp, a valid signature, and otherwise not verified.
      if (sig.pdfPk.getTimeStampTokenInfo() == null) {
         sb.append(" - ").append(I18n.t("siginfo.ts.none")).append("<br>");
      } else if (!sig.isTimestampValid) {
         sb.append("<span color=\"red\"> - ").append(I18n.t("siginfo.ts.mismatch")).append("</span><br>");
      } else if (rejectedHere && verification.isTimestampRejection()) {
         sb.append("<span color=\"red\"> - ").append(I18n.t("siginfo.ts.invalid", escape(verification.message()))).append("</span><br>");
      } else if (state == SigState.VALID) {
         sb.append(" - ").append(I18n.t("siginfo.ts.valid")).append("<br>");
      } else {
         sb.append("<span color=\"gray\"> - ").append(I18n.t("siginfo.ts.not_verified")).append("</span><br>");
      }
      sb.append("<br>");

      appendField(sb, I18n.t("siginfo.field.signer"), sig.personName);
      appendField(sb, I18n.t("siginfo.field.serialnumber"), sig.serialNumber);
      appendField(sb, I18n.t("siginfo.field.organization"), sig.organization);
      sb.append("<br>");
      appendField(sb, I18n.t("siginfo.field.time"), sig.formattedDate);
      appendField(sb, I18n.t("siginfo.field.reason"), sig.pdfPk.getReason());
      appendField(sb, I18n.t("siginfo.field.location"), sig.pdfPk.getLocation());
      sb.append("<br>");

      // Replaces whatever signature or summary text was shown before.
      textArea.setText(sb.toString());
   }

}
