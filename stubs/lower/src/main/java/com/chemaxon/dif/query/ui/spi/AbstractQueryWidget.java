/* Stand-in for the absent query widgets module (com.chemaxon.dif.query.ui.spi): only the members the IJC core module calls. */
package com.chemaxon.dif.query.ui.spi;

import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A panel editing one query term; fires a change event on each edit. */
public abstract class AbstractQueryWidget extends JPanel {

    /** Text colour of terms that take part in the query. */
    public static final Color COLOR_ACTIVE = Color.BLACK;

    /** Text colour of terms the query ignores. */
    public static final Color COLOR_INACTIVE = Color.GRAY;

    /** The term as edited so far. */
    public abstract DFTermExpression getQueryTerm();

    /** The errors of the edited term, or null. */
    public abstract TermErrors getErrors();

    /** Whether the widget's parts can take the keyboard focus. */
    public abstract void setComponentsFocusable(boolean focusable);

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }
}
