/*
 * Runs a SwingWorker that yields a ProgressBarModel and shows its progress in a modal window. The
 * constructor builds the widgets, registers onWorkerChange and only then starts the worker, so no
 * event is missed. "currentOperation" texts go to the label, and "progress" values move the bar
 * off its indeterminate state. The DONE state calls showResult, which reads the model and shows
 * its message in green when the status is 1, otherwise in red. The window stays open until the
 * close button, enabled only at that point, disposes it.
 */
package md.cts.moldsign.msccm.popups;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import md.cts.moldsign.msccm.models.ProgressBarModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog that runs a panel's worker. It shows the worker's "currentOperation" texts and its
 * progress and, when the worker ends, the model's message as a success or a failure.
 */
public class ProgressBarDialog extends javax.swing.JDialog {

  private static final Logger logger = LoggerFactory.getLogger(ProgressBarDialog.class);

  private final java.util.ResourceBundle resource =
      java.util.ResourceBundle.getBundle("translations");

  private final SwingWorker<ProgressBarModel, String> worker;
  private javax.swing.JLabel lblOperation;
  private javax.swing.JProgressBar progressBar;
  private javax.swing.JTextArea jtaMessage;
  private javax.swing.JButton btnClose;

  public ProgressBarDialog(SwingWorker<ProgressBarModel, String> worker) {
    // No owner frame; true makes the dialog modal, so showing it blocks the caller until dispose.
    super((java.awt.Frame) null, true);
    this.worker = worker;
    initComponents();
    // Registered before execute so that even the first state change reaches the handler.
    worker.addPropertyChangeListener(this::onWorkerChange);
    // Nothing else starts the worker; it runs while the dialog is shown.
    worker.execute();
  }

  private void initComponents() {
    // The title-bar close does nothing, so the only way out is btnClose, which showResult enables
    // once the worker is done.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setTitle(resource.getString("application.name"));
    lblOperation = new javax.swing.JLabel(" ");
    progressBar = new javax.swing.JProgressBar(0, 100);
    // Stays indeterminate until the worker reports its first progress value.
    progressBar.setIndeterminate(true);
    jtaMessage = new javax.swing.JTextArea(6, 50);
    jtaMessage.setName("message");
    jtaMessage.setEditable(false);
    jtaMessage.setLineWrap(true);
    jtaMessage.setWrapStyleWord(true);
    var scrollPane = new javax.swing.JScrollPane(jtaMessage);
    btnClose = new javax.swing.JButton(resource.getString("btn.close"));
    btnClose.setEnabled(false);
    btnClose.addActionListener(e -> dispose());

    var layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setAutoCreateContainerGaps(true);
    layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
        .addComponent(lblOperation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(scrollPane)
        .addComponent(btnClose, Alignment.TRAILING));
    layout.setVerticalGroup(layout.createSequentialGroup()
        .addComponent(lblOperation)
        .addPreferredGap(ComponentPlacement.RELATED)
        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(ComponentPlacement.UNRELATED)
        .addComponent(scrollPane)
        .addPreferredGap(ComponentPlacement.UNRELATED)
        .addComponent(btnClose));
    pack();
  }

  private void onWorkerChange(PropertyChangeEvent evt) {
    if ("currentOperation".equals(evt.getPropertyName())) {
      lblOperation.setText(String.valueOf(evt.getNewValue()));
    } else if ("progress".equals(evt.getPropertyName())) {
      progressBar.setIndeterminate(false);
      // SwingWorker progress lies in 0..100, which matches the bar's range set in initComponents.
      progressBar.setValue((Integer) evt.getNewValue());
    } else if ("state".equals(evt.getPropertyName())
        && evt.getNewValue() == SwingWorker.StateValue.DONE) {
      showResult();
    }
  }

  private void showResult() {
    ProgressBarModel model;
    try {
      // The state is already DONE, so get returns at once; a cancelled worker throws here too and
      // ends up in the catch.
      model = worker.get();
    } catch (Exception ex) {
      // A worker that throws ends as a failure with the exception's text.
      logger.error("", ex);
      // get wraps the worker's own exception in an ExecutionException, so the cause carries the
      // real message; a null message is shown as "null".
      Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      model = new ProgressBarModel(String.valueOf(cause.getMessage()), 0);
    }
    // A null model counts as a failure and shows an empty message.
    boolean success = model != null && model.getStatus() == 1;
    progressBar.setIndeterminate(false);
    // On failure the bar keeps the last reported value, for example 40 stays at 40.
    progressBar.setValue(success ? 100 : progressBar.getValue());
    jtaMessage.setForeground(success ? new Color(0, 128, 0) : Color.RED);
    jtaMessage.setText(model != null ? model.getMessage() : "");
    btnClose.setEnabled(true);
    btnClose.requestFocusInWindow();
  }
}
