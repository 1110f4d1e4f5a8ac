/* Stand-in for the absent scripting module (com.im.ijc.scripting.api): only the members the IJC core module calls. */
package com.im.ijc.scripting.api;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** Gives the scriptables of a view; fires "scriptables" when the list must be read again. */
public abstract class ScriptablesProvider {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public abstract Iterable<? extends Scriptable> getScriptables();

    public abstract Scriptable getPreferredScriptable();

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        pcs.firePropertyChange(name, oldValue, newValue);
    }
}
