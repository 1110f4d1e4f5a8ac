package com.im.ijc.core.api.actions;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.jcip.annotations.GuardedBy;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;
import org.openide.windows.TopComponent;

/**
 * Really a small utility superclass GUI components needing to keep a handle to a Vertex State with specific event bindings.
 * <p>
 * This class keeps a handle to the Vertex State, listening to its events as well as its EntityDataProvider's events, and notifies
 * subclasses of those changes.
 */
abstract class VertexStateAwareComponent {
    /**
     * NODES marks a change of the tracked vertex state, IDS an id change or row update, and
     * SELECTION a selection change.
     */
    enum EventType {
	IDS,
	SELECTION,
	NODES
    }

    @GuardedBy("EDT")
    private VertexState vs = null;
    private DFEntityDataProvider edp = null;
    private VSListener vsListener;
    private DFEntityDataListener edpListener;

    VertexStateAwareComponent() {
	// Follows the globally activated nodes; a null new value is treated as an empty selection.
	TopComponent.getRegistry().addPropertyChangeListener(new PropertyChangeListener() {
	    @Override
	    public void propertyChange(PropertyChangeEvent evt) {
		if ("activatedNodes".equals(evt.getPropertyName())) {
		    Node[] nodes = (Node[]) evt.getNewValue();
		    if (nodes == null) {
			nodes = new Node[0];
		    }
		    updateCurrentVS(nodes);
		}
	    }
	});
    }

    // Return the implementing component.
    abstract Component getComponent();

    // Update the panel according to who notified.
    abstract void updateComponent(VertexState newVS, EventType eventType);

    /**
     * Initiate the GUI component. Typically this sits in a constructor call, so subclasses should avoid using it in their constructor.
     * It is left to the caller to ensure the Component is properly initiated on the right thread.
     */
    final void init() {
	UIUtilities.checkEDT();
	updateCurrentVS(TopComponent.getRegistry().getActivatedNodes());
	// updateCurrentVS notifies only when the vertex state changes, so this call makes sure the
	// component is filled at least once, even with no vertex state.
	updateComponent(vs, EventType.NODES);
    }

    final boolean isVertexStateReady() {
	UIUtilities.checkEDT();
	// Ready means a vertex state exists, is not locked and has at least one row.
	return vs != null && !DIFUtilities.getLockable(vs).isLocked() && vs.getSize() > 0;
    }

    final int getVertexStateSize() {
	UIUtilities.checkEDT();
	return vs == null ? 0 : vs.getSize();
    }

    final void setSelection(SelectionDescription sd) {
	UIUtilities.checkEDT();
	IJCCoreUtils.setNewSelection(vs, sd);
    }

    private void updateCurrentVS(Node[] nodes) {
	UIUtilities.checkEDT();
	VertexState newVS = IJCCoreUtils.findVertexState(nodes);
	if (newVS != null) {
	    // Always tracks the root vertex state, so switching between nodes of the same result set
	    // causes no update.
	    newVS = newVS.getResultSet().getRootVertexState();
	}
	if (newVS == vs) {
	    return;
	}
	vs = newVS;
	if (vs == null) {
	    edp = null;
	    vsListener = null;
	    edpListener = null;
	} else {
	    // The listeners are kept in fields because the weak wrappers live only as long as this
	    // component holds them. Replacing or clearing the fields lets the old vertex state stop
	    // notifying us.
	    vsListener = new VSListener();
	    vs.addPropertyChangeListener(WeakListeners.propertyChange(vsListener, vs));
	    
	    edp = DFEntityDataProviders.find(vs);
	    edpListener = new EDPListener();
	    edp.addDFEntityDataListener(DIFUtilities.weakEntityDataListener(edpListener, edp));
	}
	// Also called when the vertex state became null, so the component can clear itself.
	updateComponent(vs, EventType.NODES);
    }

    private class EDPListener implements DFEntityDataListener {
	@Override
	public void rowsAdded(DFEntityDataEvent evt) {
	}

	@Override
	public void rowsDeleted(DFEntityDataEvent evt) {
	}

	@Override
	public void rowsUpdated(DFEntityDataEvent evt) {
	    // May be called off the EDT, so the update is moved there; added and deleted rows are
	    // ignored.
	    UIUtilities.invokeInAwtOrLater(new Runnable() {
		@Override
		public void run() {
		    updateComponent(vs, EventType.IDS);
		}
	    });
	}
    }

    private class VSListener implements PropertyChangeListener {
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
	    UIUtilities.invokeInAwtOrLater(new Runnable() {
		@Override
		public void run() {
		    // The run is deferred and an old vertex state's weak listener may still fire, so
		    // events not from the current one are dropped.
		    if (vs == evt.getSource()) {
			String pName = evt.getPropertyName();
			if ("ids".equals(pName)) {
			    updateComponent(vs, EventType.IDS);
			} else if ("selection".equals(pName)) {
			    updateComponent(vs, EventType.SELECTION);
			}
		    }
		}
	    });
	}
    }
}
