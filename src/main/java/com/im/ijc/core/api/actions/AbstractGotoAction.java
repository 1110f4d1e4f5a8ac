/*
 * Moves the selection of a result set's root vertex state by a delta that a subclass supplies, and
 * enables only when that move would change the selection. findVS always replaces the found vertex
 * state with the root one. Enablement also records whether the given vertex has no incoming edge
 * and fires an icon change when that flips. With alwaysEnabledForNonEmptyResultSet set, enablement
 * relies on createAlwaysEnabledSelection instead, which returns null by default and so leaves the
 * action disabled.
 */
package com.im.ijc.core.api.actions;

import com.google.common.annotations.VisibleForTesting;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.beans.PropertyChangeEvent;

import org.openide.nodes.Node;

public abstract class AbstractGotoAction extends AbstractBrowseVertexStateCookieAction {
    
    private boolean rootVertex = true;
    private final boolean alwaysEnabledForNonEmptyResultSet;
    
    public AbstractGotoAction(boolean alwaysEnabledForNonEmptyResultSet) {
        this.alwaysEnabledForNonEmptyResultSet = alwaysEnabledForNonEmptyResultSet;
    }
    
    private void setRootVertex(boolean rootVertex) {
        if (this.rootVertex != rootVertex) {
            this.rootVertex = rootVertex;
            // Both values are null; listeners only learn that the icon should be read again, for
            // example through isRootVertex.
            firePropertyChange("icon", null, null); //NOI18N
        }
    }
    
    @Override
    protected DFResultSet.VertexState findVS(Node[] activatedNodes) {
        DFResultSet.VertexState vs = IJCCoreUtils.findVertexState(activatedNodes);
        if (vs != null) {
            return vs.getResultSet().getRootVertexState();
        } else {
            return vs;
        }
    }

    public boolean isRootVertex() {
        return rootVertex;
    }
    
    @Override
    protected boolean isEventInteresting(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        return propertyName.equals("selection") || propertyName.equals("ids");
    }
    
    @VisibleForTesting
    public void performAction(Node[] activatedNodes) {
        DFResultSet.VertexState vs = findVS(activatedNodes);
        // A missing or empty result set ignores the action; the delta move takes precedence over
        // the always-enabled selection whenever it changes something.
        if (vs != null && vs.getSize() > 0) {
            if (isMovePossible(vs)) {
                IJCCoreUtils.setNewSelection(vs, getDelta());
            } else if (alwaysEnabledForNonEmptyResultSet) {
                SelectionDescription newSelection = createAlwaysEnabledSelection(vs);
                IJCCoreUtils.setNewSelection(vs, newSelection);
            }
        }
    }
    
    protected abstract int getDelta();
    
    SelectionDescription createAlwaysEnabledSelection(DFResultSet.VertexState vertexState) {
        return null;
    }
    
    @Override
    protected boolean enableAccordingToCurrentState(DFResultSet.VertexState vertexState) {
        if (vertexState != null && vertexState.getVertex().isValid()) {
            boolean r = vertexState.getVertex().getIncomingEdge() == null;
            setRootVertex(r);
            if (vertexState.getSize() > 0) {
                if (alwaysEnabledForNonEmptyResultSet) {
                    SelectionDescription currentSelection = vertexState.getSelection();
                    SelectionDescription newSelection = createAlwaysEnabledSelection(vertexState);
                    // The action is offered only when a target selection exists and differs from
                    // the current one, so it never appears when it would do nothing.
                    return newSelection != null && !currentSelection.equals(newSelection);
                } else {
                    return isMovePossible(vertexState);
                }
            }
        }
        return false;
    }
    
    private boolean isMovePossible(DFResultSet.VertexState vertexState) {
        SelectionDescription currentSelection = vertexState.getSelection();
        // Only a single interval or a single row can be moved; if SelectionDescription.move
        // returns a selection equal to the current one, the move counts as impossible.
        if (!currentSelection.isSingleInterval() && !currentSelection.isSingleRow()) {
            return false;
        }        
        SelectionDescription newSelection = SelectionDescription.move(currentSelection, getDelta(), vertexState.getSize());
        return !currentSelection.equals(newSelection);
    }
    
}
