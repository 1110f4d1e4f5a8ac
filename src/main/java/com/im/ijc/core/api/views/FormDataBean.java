package com.im.ijc.core.api.views;

import com.google.common.base.Preconditions;
import com.im.commons.Callback;
import com.im.commons.ui.UIUtilities;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class conjoins all the data and logic shared among widgets representing field-bound UI
 * components and the surrounding IJCForm.
 *
 */
public class FormDataBean {

    private static final Logger LOG = Logger.getLogger(FormDataBean.class.getName());

    public static final String PROP_INTERNAL_BORDER_SPACING_ON = "internalBorderSpacingOn";

    public static final String PROP_PREFERRED_SIZE = "preferredSize";

    /**
     * No resizing is allowed at the specified direction.
     *
     * @see #setResizeDirections(int) .
     */
    public final static int RESIZE_NONE = 0x0;

    /**
     * Horizontal resizing is allowed.
     *
     * @see #setResizeDirections(int) .
     */
    public final static int RESIZE_HORIZONTAL = 0x1;

    /**
     * Vertical resizing is allowed.
     *
     * @see #setResizeDirections(int) .
     */
    public final static int RESIZE_VERTICAL = 0x2;

    /**
     * Both horizontal and vertical resizing is allowed .
     *
     * @see #setResizeDirections(int) .
     */
    public final static int RESIZE_BOTH = RESIZE_VERTICAL | RESIZE_HORIZONTAL;

    private final PropertyChangeSupport pcs;
    private Dimension preferredSize;
    /**
     * The value is a bit mask of the RESIZE_* flags and defaults to both directions. For example
     * RESIZE_HORIZONTAL | RESIZE_VERTICAL = 0x1 | 0x2 = 0x3 = RESIZE_BOTH.
     */
    private int resizeDirections = RESIZE_BOTH;
    private Callback<Dimension> sizeChangeCallback;
    private Callable<Rectangle> sizeQueryCallback;
    private boolean internalBorderSpacingOn;

    public FormDataBean() {
        this.pcs = new PropertyChangeSupport(this);
    }

    /**
     * @return The actual size of the widget in the IJCForm.
     *
     */
    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /**
     * @param preferredSize New preferred size of the widget.
     */
    public void setPreferredSize(final Dimension preferredSize) {
        final Dimension oldSize = this.preferredSize;
        this.preferredSize = preferredSize;
        // PropertyChangeSupport fires no event when the old and new values are equal and non-null.
        // Dimension compares by width and height, so setting an equal size notifies nobody.
        pcs.firePropertyChange(PROP_PREFERRED_SIZE, oldSize, preferredSize);
    }

    public int getResizeDirections() {
        return resizeDirections;
    }

    public void setResizeDirections(int resizeDirections) {
        // Stored without validation; bits outside RESIZE_BOTH are kept as given.
        this.resizeDirections = resizeDirections;
    }

    /**
     * @return widget's current bounds in the surrounding form, or {@code null} if they cannot be obtained.
     */
    public Rectangle getBounds() {
        // With no query callback registered the result is null. A failing callback is logged at
        // INFO and also yields null, so callers must handle null bounds.
        if (sizeQueryCallback != null) {
            try {
                return sizeQueryCallback.call();
            } catch (Exception ex) {
                LOG.log(Level.INFO, "unable to get widget bounds", ex);
                return null;
            }
        }
        return null;
    }

    public boolean isInternalBorderSpacingOn() {
        return internalBorderSpacingOn;
    }

    public void setInternalBorderSpacingOn(boolean internalBorderSpacingOn, boolean fire) {
        final boolean old = this.internalBorderSpacingOn;
        this.internalBorderSpacingOn = internalBorderSpacingOn;
        // With fire false the value changes silently and listeners are not told.
        if (fire) {
            pcs.firePropertyChange(PROP_INTERNAL_BORDER_SPACING_ON, old, internalBorderSpacingOn);
        }
    }

    /**
     * Request resizing of the surrounding {@code IJCForm} widget.
     *
     * @param requestedSizeDelta This is not the requested size whatsoever, rather the difference
     * (delta) of widget's original size and the size requested.
     */
    public void pushSizeChangeRequest(Dimension requestedSizeDelta) {
        // Must be called on the event dispatch thread. Without a registered callback the request
        // is dropped, and a null delta is rejected only when a callback is present.
        UIUtilities.checkEDT();
        if (sizeChangeCallback != null) {
            sizeChangeCallback.apply(Preconditions.checkNotNull(requestedSizeDelta));

        }
    }

    /**
     * Register callback for handling size requests from widgets.
     */
    public void addSizeChangedCallback(Callback<Dimension> callback) {
        // Despite the name, only one callback is held; a later call replaces the earlier one, and
        // null unregisters it.
        sizeChangeCallback = callback;
    }

    /**
     * Register callback for querying of the widgets current bounds.
     */
    public void addSizeQuery(Callable<Rectangle> callable) {
        // Likewise replaces any earlier query; null makes getBounds return null.
        this.sizeQueryCallback = callable;
    }

    public final synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public final synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

}
