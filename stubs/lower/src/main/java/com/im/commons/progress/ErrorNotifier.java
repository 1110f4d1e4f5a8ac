/* Stand-in for the absent commons library (com.im.commons.progress): only the members the IJC core module calls. */
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Tells the user about a failed operation.
 */
public final class ErrorNotifier {

    private static final Logger LOG = Logger.getLogger(ErrorNotifier.class.getName());

    private ErrorNotifier() {
    }

    /**
     * Logs the exception and shows the message with the exception's text in an error dialog
     * (queued, so it may be called from any thread).
     */
    public static void notifyUser(Throwable exc, String message) {
        LOG.log(Level.INFO, message, exc);
        String text = message;
        if (exc instanceof AlreadyLockedException) {
            text = message + "\n" + exc.getMessage();
        } else if (exc != null && exc.getLocalizedMessage() != null) {
            text = message + "\n" + exc.getLocalizedMessage();
        }
        DialogDisplayer.getDefault().notifyLater(new NotifyDescriptor.Message(text, NotifyDescriptor.ERROR_MESSAGE));
    }
}
