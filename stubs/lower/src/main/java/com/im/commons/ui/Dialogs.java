/* Stand-in for the absent commons library (com.im.commons.ui): only the members the IJC core module calls. */
package com.im.commons.ui;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;

/**
 * Message and confirmation dialogs shown through {@link DialogDisplayer}.
 */
public final class Dialogs {

    /**
     * A dialog content that tells whether the dialog may be approved. It fires the property
     * "valid" when that changes.
     */
    public interface ValidatingPane {

        boolean isDialogPaneValid();
    }

    private Dialogs() {
    }

    public static void showError(String message) {
        showMessage(message, NotifyDescriptor.ERROR_MESSAGE);
    }

    public static void showWarning(String message) {
        showMessage(message, NotifyDescriptor.WARNING_MESSAGE);
    }

    public static void showInfo(String message) {
        showMessage(message, NotifyDescriptor.INFORMATION_MESSAGE);
    }

    /**
     * @param messageType one of the NotifyDescriptor / JOptionPane message types
     */
    public static void showMessage(String message, int messageType) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, messageType));
    }

    /**
     * @return {@link NotifyDescriptor#OK_OPTION}, {@link NotifyDescriptor#CANCEL_OPTION} or
     *         {@link NotifyDescriptor#CLOSED_OPTION}
     */
    public static Object displayOkCancel(Object content, String title) {
        return displayOkCancel(content, title, NotifyDescriptor.PLAIN_MESSAGE);
    }

    public static Object displayOkCancel(Object content, String title, int messageType) {
        final DialogDescriptor dd = new DialogDescriptor(content, title, true,
                DialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION, null);
        dd.setMessageType(messageType);
        return notifyWithValidation(dd, content, dd::setValid);
    }

    /**
     * Dialog with the given approve option and Cancel.
     *
     * @return the chosen option: approveOption, {@link NotifyDescriptor#CANCEL_OPTION} or
     *         {@link NotifyDescriptor#CLOSED_OPTION}
     */
    public static Object displayOkCancel(Object content, String title, Object approveOption,
            int messageType, HelpCtx help) {
        DialogDescriptor dd = new DialogDescriptor(content, title, true,
                new Object[]{approveOption, DialogDescriptor.CANCEL_OPTION}, approveOption,
                DialogDescriptor.DEFAULT_ALIGN, help, null);
        dd.setMessageType(messageType);
        return notifyWithValidation(dd, content, approveOption instanceof Component ? ((Component) approveOption)::setEnabled : null);
    }

    /**
     * Save / Don't Save / Cancel.
     *
     * @return {@link NotifyDescriptor#YES_OPTION} for save, {@link NotifyDescriptor#NO_OPTION}
     *         for don't save, {@link NotifyDescriptor#CANCEL_OPTION} or
     *         {@link NotifyDescriptor#CLOSED_OPTION} otherwise
     */
    public static Object displaySaveDontSaveCancel(Object content, String title) {
        JButton save = new JButton("Save");
        JButton dontSave = new JButton("Don't Save");
        DialogDescriptor dd = new DialogDescriptor(content, title, true,
                new Object[]{save, dontSave, DialogDescriptor.CANCEL_OPTION}, save,
                DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null);
        dd.setMessageType(NotifyDescriptor.QUESTION_MESSAGE);
        Object ret = notifyWithValidation(dd, content, save::setEnabled);
        if (ret == save) {
            return NotifyDescriptor.YES_OPTION;
        } else if (ret == dontSave) {
            return NotifyDescriptor.NO_OPTION;
        }
        return ret;
    }

    /** Keeps the dialog (or its approve option) valid only while a ValidatingPane content is valid. */
    private static Object notifyWithValidation(DialogDescriptor dd, Object content, Consumer<Boolean> setValid) {
        if (content instanceof ValidatingPane && content instanceof Component && setValid != null) {
            final ValidatingPane pane = (ValidatingPane) content;
            setValid.accept(pane.isDialogPaneValid());
            PropertyChangeListener l = evt -> {
                if ("valid".equals(evt.getPropertyName())) {
                    setValid.accept(pane.isDialogPaneValid());
                }
            };
            ((Component) content).addPropertyChangeListener(l);
            try {
                return DialogDisplayer.getDefault().notify(dd);
            } finally {
                ((Component) content).removePropertyChangeListener(l);
            }
        }
        return DialogDisplayer.getDefault().notify(dd);
    }
}
