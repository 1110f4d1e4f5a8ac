/* Stand-in for the absent scripting module (com.im.ijc.scripting.api): only the members the IJC core module calls. */
package com.im.ijc.scripting.api;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/** Runs the hooked scripts of a view when its scriptables fire events; fires "scriptHooks" on edits. */
public interface ScriptingEventManager {

    Iterable<ScriptHook> getScriptHooks();

    /** Runs the scripts hooked to the event; false when a script vetoes the operation. */
    boolean handleEvent(ScriptableEvent event);

    void setScriptablesProvider(ScriptablesProvider provider);

    /** The editor of the hooks, shown in the view's code mode. */
    JComponent getUIRepresentation();

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);
}
