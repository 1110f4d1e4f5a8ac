/*
 * DialogDisplayer registered as a mock service. Every notification is added to SHOWN and answered
 * by the answer function, and the answer is also stored as the descriptor's value. A dialog that
 * createDialog returns never appears on screen: making it visible goes through notify and then
 * fires the descriptor's button listener with the answer. Tests replace answer to script replies,
 * and reset restores the default answer, which is always OK_OPTION.
 */
package com.im.ijc.core.test;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import javax.swing.JDialog;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Dialogs for tests: every notification and dialog is recorded instead of shown, and answered by
 * {@link #answer} (by default the descriptor's own default value, else OK).
 */
public class RecordingDialogDisplayer extends DialogDisplayer {

    /**
     * Copy-on-write, because dialogs can be recorded from background jobs while a test thread
     * reads or iterates the list.
     */
    public static final List<NotifyDescriptor> SHOWN = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so that an answer set on the test thread is seen when a dialog is shown on the
     * event thread or on a background thread.
     */
    public static volatile Function<NotifyDescriptor, Object> answer = d -> NotifyDescriptor.OK_OPTION;

    public static void reset() {
        SHOWN.clear();
        answer = d -> NotifyDescriptor.OK_OPTION;
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        SHOWN.add(descriptor);
        Object value = answer.apply(descriptor);
        // The answer is stored in the descriptor, so callers that read descriptor.getValue see it
        // as well as the return value.
        descriptor.setValue(value);
        return value;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        return new JDialog((Frame) null) {
            @Override
            public void setVisible(boolean visible) {
                if (visible) {
                    RecordingDialogDisplayer.this.notify(descriptor);
                    // The button listener receives the answer as both the event source and the
                    // command string, as if that button had been pressed. setVisible(false) does
                    // nothing, and the dialog is never actually shown.
                    if (descriptor.getButtonListener() != null) {
                        descriptor.getButtonListener().actionPerformed(
                                new java.awt.event.ActionEvent(descriptor.getValue(), 0, String.valueOf(descriptor.getValue())));
                    }
                }
            }
        };
    }
}
