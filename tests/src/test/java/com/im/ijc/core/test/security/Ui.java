/*
 * Small helpers for answering and inspecting recorded dialogs and for waiting on conditions.
 */
package com.im.ijc.core.test.security;

import com.im.ijc.core.test.Components;
import com.im.ijc.core.test.RecordingDialogDisplayer;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;

/** Node popups and dialogs as a user works them. */
final class Ui {

    private Ui() {
    }

    /** The answer of a dialog whose own first option is a button: that button (OK, Change, Update...). */
    static Object pressFirst(NotifyDescriptor d) {
        Object[] options = d.getOptions();
        // Options [a Change button, Cancel] return the button; null, empty or non-button options
        // return OK_OPTION.
        return options != null && options.length > 0 && options[0] instanceof JButton ? options[0] : NotifyDescriptor.OK_OPTION;
    }

    /** The messages of the dialogs shown so far. */
    static String shownMessages() {
        StringBuilder sb = new StringBuilder();
        for (NotifyDescriptor d : RecordingDialogDisplayer.SHOWN) {
            sb.append(d.getTitle()).append(": ").append(d.getMessage()).append('\n');
        }
        return sb.toString();
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        // Forwards with the arguments in Components.waitFor's order.
        Components.waitFor(what, condition);
    }
}
