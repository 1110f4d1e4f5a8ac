/*
 * Swing panel that acts as a read-only progress environment. A NetBeans progress bar sits at the
 * bottom, above it a label with the current progress message, and above that a scrolling text pane
 * that logs info, warning and error output in colour. Every progress call is passed to the
 * ProgressHandle and then fired as a property change named by the PROP_ constants, so listeners
 * can follow the work. The handle is started in the constructor. createRW wraps the same feedback
 * with a lock to give a read-write environment.
 */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Cancellable;
import org.openide.util.NbBundle;

/**
 * The JPanel implementation of the read-only environment. Provides the means
 * of displaying the progress of an operation to the user.
 *
 */
public class ProgressPanelEnvironmentRO extends JPanel implements DFEnvironmentRO,
        DFFeedback {

  /**
   * Property names fired by this panel. The new value is workunits for the determinate and
   * progress events, the message for progress messages, and a {type, message, exception} array for
   * output messages.
   */
  public static final String PROP_SWITCH_TO_INDETERMINATE = "switchToIndeterminate";
  public static final String PROP_SWITCH_TO_DETERMINATE = "switchToDeterminate";
  public static final String PROP_PROGRESS = "progress";
  public static final String PROP_FINISH = "finish";
  public static final String PROP_PROGRESS_MESSAGE = "progressMessage";
  public static final String PROP_OUTPUT_MESSAGE = "outputMessage";
  private static final Color LIGHT_ORANGE = new Color(0xFF, 0x99, 0x00);
  private final String id =  UUID.randomUUID().toString();
  private volatile boolean cancelled = false;
  /**
   * When true, warnings and errors use the warning and error message formats, and every logged
   * line ends with a newline. When false, they use the plain format and no newline is added.
   */
  private final boolean genericUse;
  /**
   * One shared style whose foreground colour is reset before each insert, so every message takes
   * the colour set just before it.
   */
  private final Style style;
  private final ProgressHandle progress;
  private JPanel jPanel1;
  private JScrollPane messagesSP;
  private JTextPane messagesTP;
  private JLabel progressMessageL;

  public ProgressPanelEnvironmentRO(String progressHandlerName, boolean cancelable) {
    this(progressHandlerName, cancelable, true);
  }

  /**
   * Create a ProgressPanelEnvironmentRO.
   *
   * @param progressHandlerName The title of the progress handler.
   * @param cancelable          False if the handler should not be canceleable.
   * @param genericUse          Whether warnings and errors use the generic message formats and messages end with a new line.
   */
  public ProgressPanelEnvironmentRO(String progressHandlerName, boolean cancelable, boolean genericUse) {
    this.genericUse = genericUse;
    initComponents();
    // The style can only be added after initComponents has created the text pane.
    this.style = messagesTP.addStyle("Custom style", null);
    if (cancelable) {
      progress = ProgressHandleFactory.createHandle(progressHandlerName,
              new EnvCancellable());
    } else {
      progress = ProgressHandleFactory.createHandle(progressHandlerName);
    }
    // The progress component is built from the handle and placed at the bottom of the panel, below
    // jPanel1.
    final JComponent pc = ProgressHandleFactory.createProgressComponent(progress);
    this.add(pc, BorderLayout.SOUTH);
    validate();
    // The handle is started here, so progress calls can be made as soon as the panel exists.
    progress.start();
    progressMessageL.setText(NbBundle.getMessage(ProgressPanelEnvironmentRO.class, "MSG_progressStarted"));
  }

  public String getId() {
    return id;
  }

  @Override
  public DFFeedback getFeedback() {
    return this;
  }

  @Override
  public void addMessage(DFFeedback.Type type, Object messageObj, Throwable exc) {
    // messageObj must not be null, because toString is called on it before any branch.
    final String message = messageObj.toString();
    // Progress messages, progress names and status-bar messages update their own targets and are
    // not logged. Every other type is appended to the text pane.
    if (type == Type.PROGRESS_MESSAGE) {
      progressMessageL.setText(message);
      firePropertyChange(PROP_PROGRESS_MESSAGE, null, message);
    } else if (type == Type.PROGRESS_NAME) {
      progress.setDisplayName(message);
    } else if (type == Type.STATUS_BAR_MESSAGE) {
      StatusDisplayer.getDefault().setStatusText(message);
    } else {
      final String end = genericUse ? "\n" : "";
      final StyledDocument doc = messagesTP.getStyledDocument();
      switch (type) {
        case INFO:
          StyleConstants.setForeground(style, Color.black);
          try {
            doc.insertString(doc.getLength(), message + end, style);
          } catch (BadLocationException e) {
            throw new RuntimeException(exc);
          }
          break;
        case WARNING:
        case ERROR:
          final String res;
          // For example, a WARNING with genericUse uses the "MSG_warning" format in light orange,
          // while a non-generic ERROR uses "MSG_plain" in red.
          if (genericUse) {
            res = type == Type.WARNING ? "MSG_warning" : "MSG_error";
          } else {
            res = "MSG_plain";
          }
          final Color color = type == Type.WARNING ? LIGHT_ORANGE : Color.red;
          StyleConstants.setForeground(style, color);
          try {
            final String msg = NbBundle.getMessage(ProgressPanelEnvironmentRO.class, res, new Object[]{message}) + end;
            doc.insertString(doc.getLength(), msg, style);
            // When an exception is given, it is logged on a further line as its class name and
            // message, in the same colour.
            if (exc != null) {
              doc.insertString(doc.getLength(), exc.getClass().getName() + ": " + exc.getMessage() + end, style);
            }
          } catch (BadLocationException e) {
            throw new RuntimeException(exc);
          }
          break;
      }
      // Moves the caret to the end so the scroll pane follows the newest message.
      messagesTP.setCaretPosition(doc.getLength());
      firePropertyChange(PROP_OUTPUT_MESSAGE, null, new Object[]{type, message, exc});
    }

  }

  /**
   * Returns the plain text of everything logged, without colours.
   */
  public String getMessageLog() {
    return messagesTP.getText();
  }

  public void switchToIndeterminate() {
    progress.switchToIndeterminate();
    firePropertyChange(PROP_SWITCH_TO_INDETERMINATE, null, null);
  }

  @Override
  public void switchToDeterminate(int workunits) {
    progress.switchToDeterminate(workunits);
    firePropertyChange(PROP_SWITCH_TO_DETERMINATE, null, workunits);
  }

  @Override
  public void progress(int workunit) {
    progress.progress(workunit);
    firePropertyChange(PROP_PROGRESS, null, workunit);
  }

  @Override
  public void finish() {
    progress.finish();
    firePropertyChange(PROP_FINISH, null, null);
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Called through EnvCancellable from the progress UI. It shows a cancelling message and sets the
   * volatile flag that the worker reads through isCancelled.
   */
  public void cancel() {
    progress.setDisplayName(NbBundle.getMessage(ProgressPanelEnvironmentRO.class, "NAME_cancelling"));
    addMessage(Type.PROGRESS_MESSAGE, NbBundle.getMessage(ProgressPanelEnvironmentRO.class, "NAME_cancelling"), null);
    cancelled = true;
  }

  /**
   * Every RW made here shares this panel's feedback and cancel state. Only the lock differs.
   */
  public DFEnvironmentRW createRW(DFLock lock) {
    return new RW(lock);
  }

  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    jPanel1 = new JPanel();
    messagesSP = new JScrollPane();
    messagesTP = new JTextPane();
    progressMessageL = new JLabel();

    setLayout(new BorderLayout());

    jPanel1.setLayout(new BorderLayout());

    messagesTP.setEditable(false);
    messagesTP.setOpaque(false);
    messagesSP.setViewportView(messagesTP);

    jPanel1.add(messagesSP, BorderLayout.CENTER);

    progressMessageL.setHorizontalAlignment(SwingConstants.LEFT);
    progressMessageL.setText(NbBundle.getMessage(ProgressPanelEnvironmentRO.class, "LBL_notStarted"));
    jPanel1.add(progressMessageL, BorderLayout.SOUTH);

    add(jPanel1, BorderLayout.CENTER);
  }// </editor-fold>

  private class EnvCancellable implements Cancellable {

    @Override
    public boolean cancel() {
      ProgressPanelEnvironmentRO.this.cancel();
      return true;
    }
  }

  /**
   * Read-write view that pairs a lock with the outer panel's feedback.
   */
  private class RW implements DFEnvironmentRW {

    DFLock lock;

    RW(DFLock lock) {
      this.lock = lock;
    }

    @Override
    public DFLock getLock() {
      return lock;
    }

    @Override
    public DFFeedback getFeedback() {
      return ProgressPanelEnvironmentRO.this.getFeedback();
    }
  }
}
