/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.api): only the members the IJC core module calls. */
package com.im.ijc.cf.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/** The bin sets of a view (or the templates); fires a change event when they change. */
public class CFClassifier implements Cloneable {

    private List<CFBinSet> binSets = new ArrayList<>();
    private EventListenerList listeners = new EventListenerList();

    protected CFClassifier() {
    }

    public static CFClassifier createNewClassifier() {
        return new CFClassifier();
    }

    public List<CFBinSet> getBinSets() {
        return Collections.unmodifiableList(binSets);
    }

    /** Creates a bin set with the name, adds it and returns it. */
    public CFBinSet addBinSet(String name) {
        CFBinSet binSet = new CFBinSet(name);
        binSet.owner = this;
        binSets.add(binSet);
        fireStateChanged();
        return binSet;
    }

    public void removeBinSet(CFBinSet binSet) {
        if (binSets.remove(binSet)) {
            binSet.owner = null;
            fireStateChanged();
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    /** A copy with copies of the bin sets and no listeners. */
    @Override
    public CFClassifier clone() {
        try {
            CFClassifier copy = (CFClassifier) super.clone();
            copy.binSets = new ArrayList<>();
            for (CFBinSet bs : binSets) {
                CFBinSet c = new CFBinSet(bs);
                c.owner = copy;
                copy.binSets.add(c);
            }
            copy.listeners = new EventListenerList();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
