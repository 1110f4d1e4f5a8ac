/*
 * Display options exposed as a node cookie: filtering of unmapped artifacts starts on and
 * ascending sort starts off. Each setter fires a property change under its PROP_ constant with the
 * old and new values, so listeners added through the add and remove methods can react.
 */
package com.im.ijc.core.nodes;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.openide.nodes.Node;

public class SchemaDisplayOptions implements Node.Cookie {

    public static final String PROP_FILTER_UNMAPPED_ARTIFACTS = "filterUnmappedArtifacts";
    public static final String PROP_SORT_ASCENDING = "sortAscending";

    private boolean sortAscending;
    
    private boolean filterUnmappedArtifacts = true;

    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    public boolean isFilterUnmappedArtifacts() {
        return filterUnmappedArtifacts;
    }

    public void setFilterUnmappedArtifacts(boolean filterUnmappedArtifacts) {
        boolean oldFilterUnmappedArtifacts = this.filterUnmappedArtifacts;
        this.filterUnmappedArtifacts = filterUnmappedArtifacts;
        // PropertyChangeSupport skips the event when the old and new values are equal, so setting
        // the current value notifies no one.
        propertyChangeSupport.firePropertyChange(PROP_FILTER_UNMAPPED_ARTIFACTS, new Boolean(oldFilterUnmappedArtifacts), new Boolean(filterUnmappedArtifacts));
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean sort) {
        boolean old = sortAscending;
        this.sortAscending = sort;
        // As with the filter flag, an unchanged value fires nothing; only a real flip reaches
        // listeners.
        propertyChangeSupport.firePropertyChange(PROP_SORT_ASCENDING, new Boolean(old), new Boolean(sort));
    }
}
