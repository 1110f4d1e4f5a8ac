/*
 * Base for toggle buttons tied to one result set: the constructor sets the initial selection, icon
 * and tooltip, then registers a weak property-change listener on the result set and an item
 * listener on the button. Each selection change is forwarded to the subclass hook
 * itemStateChanged. Each result-set property event is handed to resultSetPropertyChanged on the
 * AWT thread, so subclasses may update Swing state there.
 */
package com.im.ijc.core.query.exec;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.dml.DFResultSet;

import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import org.openide.util.WeakListeners;

/**
 * Abstract toggle button with specific actions in every subclass.
 */
abstract class AbstractToggleButton extends JToggleButton {

    private static final Logger LOG = Logger.getLogger(AbstractToggleButton.class.getName());

    private final DFResultSet resultSet;

    /**
     * Kept as a strong field because the result set holds it only through a weak listener; without
     * this reference it could be collected and property events would stop arriving.
     */
    private final RSListener rsListener;

    AbstractToggleButton(DFResultSet resultSet, boolean select, String tooltip, String imageResource) {
        this.rsListener = new RSListener();
        this.resultSet = resultSet;
        // Selected before the item listener is added, so the initial state read from the query
        // does not fire itemStateChanged.
        this.setSelected(select);
        setIcon(imageResource);
        setToolTipText(tooltip);
        resultSet.addPropertyChangeListener(WeakListeners.propertyChange(rsListener, resultSet));

        this.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                AbstractToggleButton.this.itemStateChanged(resultSet);
            }
        });
    }

    private void setIcon(String imageResource) {
        Image img = null;
        // Resolved against the concrete subclass's class; a path starting with "/" is looked up
        // from the classpath root.
        URL imageURL = getClass().getResource(imageResource);
        if (imageURL == null) {
            LOG.log(Level.INFO, "Wrong resource for image {0}", imageResource);
        } else {
            try {
                img = ImageIO.read(imageURL);
            } catch (IOException ioe) {
                LOG.log(Level.INFO, "Unable to load the icon", ioe);
            }
        }
        setIcon(new ImageIcon(img));
    }

    private class RSListener implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // XXX: make sure to call this in swing AWT
            UIUtilities.invokeInAwtOrLater(new Runnable() {

                @Override
                public void run() {
                    // Runs on the AWT thread, using the result set captured at construction rather
                    // than the event's source.
                    resultSetPropertyChanged(resultSet, evt);
                }
            });
        }
    }

    abstract void itemStateChanged(DFResultSet resultSet);

    abstract void resultSetPropertyChanged(DFResultSet resultSet, PropertyChangeEvent evt);
}
