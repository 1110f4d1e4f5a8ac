/* Stand-in for the absent commons library (com.im.commons.ui): only the members the IJC core module calls. */
package com.im.commons.ui;

import java.awt.Color;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Swing helpers.
 */
public final class UIUtilities {

    private static final Logger LOG = Logger.getLogger(UIUtilities.class.getName());

    private UIUtilities() {
    }

    /**
     * @throws IllegalStateException when not called on the event dispatch thread
     */
    public static void checkEDT() {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Must be called on the event dispatch thread, not in "
                    + Thread.currentThread().getName());
        }
    }

    /** Runs the runnable now when on the event thread, otherwise later on it. */
    public static void invokeInAwtOrLater(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }

    /**
     * Calls the callable on the event thread (directly when already there) and waits for its
     * result.
     */
    public static <T> T invokeAndWaitCheckAwt(final Callable<T> callable) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return callable.call();
        }
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    result[0] = callable.call();
                } catch (Exception ex) {
                    failure[0] = ex;
                }
            });
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw cause instanceof Exception ? (Exception) cause : ex;
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T r = (T) result[0];
        return r;
    }

    /** Sets the enabled state of each component. */
    public static void setEnabled(boolean enabled, JComponent... components) {
        for (JComponent c : components) {
            if (c != null) {
                c.setEnabled(enabled);
            }
        }
    }

    /**
     * Mixes two colors: ratio 0 gives the first, 1 the second.
     */
    public static Color mixColors(Color first, Color second, float ratio) {
        float r = Math.max(0f, Math.min(1f, ratio));
        float q = 1f - r;
        return new Color(
                Math.round(first.getRed() * q + second.getRed() * r),
                Math.round(first.getGreen() * q + second.getGreen() * r),
                Math.round(first.getBlue() * q + second.getBlue() * r),
                Math.round(first.getAlpha() * q + second.getAlpha() * r));
    }

    /**
     * Turns pasted text into a comma separated list: every run of line breaks and tabs becomes
     * one comma, and surrounding white space is removed.
     */
    public static String convertForPaste(String text) {
        if (text == null) {
            return "";
        }
        return text.trim().replaceAll("[\\r\\n\\t]+", ",");
    }

    /**
     * Finds the singleton window by its id in the window system; when that is missing or of
     * another class, the default instance from the supplier is used.
     */
    public static <T extends TopComponent> T findTopComponent(Class<T> clazz, String preferredId,
            Supplier<? extends T> defaultInstance) {
        TopComponent win = WindowManager.getDefault().findTopComponent(preferredId);
        if (win == null) {
            LOG.log(Level.FINE, "Cannot find {0} component; using the default instance.", preferredId);
            return defaultInstance.get();
        }
        if (clazz.isInstance(win)) {
            return clazz.cast(win);
        }
        LOG.log(Level.WARNING, "There seem to be multiple components with the ''{0}'' ID.", preferredId);
        return defaultInstance.get();
    }
}
