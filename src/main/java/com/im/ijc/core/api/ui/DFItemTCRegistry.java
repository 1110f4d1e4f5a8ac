/*
 * Keeps one TopComponent per DFItem, keyed by the item id and the DataObject of the schema that
 * holds it, and opens missing windows in the background. open and activateIfOpened both go through
 * open(CreateInfo, boolean): an existing window is activated on the AWT thread, a live job is left
 * alone, and otherwise a UIEnvironmentRO is stored in openingInProgress and the FactoryCallback
 * runner is started inside a RunnerProxy. When the job fails or reaches its AWT phase, the proxy
 * clears the opening entry, registers any TopComponent the factory put into CreateInfo, activates
 * it and fires WINDOW_OPENED. Registration, lookup and opening synchronize on the
 * openingInProgress map.
 */
package com.im.ijc.core.api.ui;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.UIEnvironmentRO;
import com.im.ijc.core.ui.SchemaEditorTopComponent;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * T is the kind of item shown and V the window type; one registry instance is shared by every
 * window of that kind.
 */
public class DFItemTCRegistry<T extends DFItem, V extends TopComponent>  {

	
	private static final Logger LOG = Logger.getLogger(DFItemTCRegistry.class.getName());
	
	/**
	 * Created lazily by getChangeSupport, so a registry nobody listens to never allocates it.
	 */
	private PropertyChangeSupport changeSupport;
	/**
	 * Registered windows; guarded by the openingInProgress monitor, not by its own.
	 */
	private final Map<TCKey<T>, V> views = new HashMap<TCKey<T>, V>();
	/**
	 * Map containing items that are not created yet. 
	 * Map is used for checking in progress items before starting another job.
	 */
	private final Map<TCKey<T>, DFEnvironmentRO> openingInProgress = Maps.newHashMap();
	private FactoryCallback<T, V> factoryCallback;
	private final String messageKey;
	/**
	 * Property name fired after a background-created window is opened; the new value is that
	 * TopComponent and the old value is null.
	 */
	public static final String WINDOW_OPENED = "WINDOW_OPENED";

	public DFItemTCRegistry(FactoryCallback<T, V> factoryCallback, String messageKey) {
		this.factoryCallback = factoryCallback;
		this.messageKey = messageKey;
	}

	/**
	 * @return true if view is already opened or being opened.
	 */
	public boolean activateIfOpened(T view) {
        // Never starts a job: returns false only when the item has no registered window and no
        // opening job that is still running and not cancelled.
        return openView(view, false);
	}

	public void open(T view) {
        openView(view, true);
	}
	
	/**
	 * Returns null when no key with the same id and DataObject is registered.
	 */
	public V getIfOpened(T item) {
	    TCKey<T> id = new TCKey<T>(item);
	    synchronized (openingInProgress) {
	        // Matches on the item part only, so keys of a subclass (e.g. item plus result set) are found too.
	        for (Map.Entry<TCKey<T>, V> e : views.entrySet()) {
	            if (Objects.equal(id.viewId, e.getKey().viewId) && Objects.equal(id.dataObject, e.getKey().dataObject)) {
	                return e.getValue();
	            }
	        }
	    }
	    return null;
	}
	/**
	 * Exact key lookup, so a key of a subclass only matches a key built the same way.
	 */
	protected V getIfOpened(TCKey<T> id) {
	    synchronized (openingInProgress) {
	        return views.get(id);
        }
	}

	private boolean openView(T view, boolean force) {
		CreateInfo<T, V> info = new CreateInfo<T, V>(view);
		return open(info, force);
	}

	private String getOpenMessage(T item) {
		// The bundle is resolved relative to the factory callback's class, and the item name fills
		// the {0} placeholder of messageKey.
		return NbBundle.getMessage(factoryCallback.getClass(), messageKey, new Object[] {item.getName()});
	}

	/**
	 * Subclasses override this to add more to the key; it is used both when opening starts and
	 * again in removeFromOpening when the window is registered.
	 */
	protected TCKey<T> newTCKey(CreateInfo<T, V> info) {
		return new TCKey<>(info.getItem());
	}

	protected boolean open(CreateInfo<T, V> info, boolean forceOpen) {
		TCKey<T> id = newTCKey(info);
		DFEnvironmentRO env = null;
		V tc;
		boolean openNewTC = false;
		synchronized (openingInProgress) {
			tc = views.get(id);
			if (tc != null) {
				// already opened
			} else {
				env = openingInProgress.get(id);
				// A cancelled environment counts as no job, so a forced open replaces it with a
				// fresh one instead of waiting on a job that will not deliver.
				if (env == null || env.getFeedback().isCancelled()) {
					if (forceOpen) {
						env = new UIEnvironmentRO(getOpenMessage(info.getItem()), true);
						openingInProgress.put(id, env);
						openNewTC = true;
					} else {
						// Non-forced calls stop here without touching either map.
						return false;
					}
				}
			}
		}
		// Activation and job start happen outside the lock so the factory and the AWT thread never
		// run while the registry is held.
		if (tc != null) {
			openAndActivateInEDT(tc);
		} else if (!openNewTC) {
			// in progress
		} else {
			// The runner receives the same env that is stored in openingInProgress, which lets
			// removeFromOpening tell this job apart from a later replacement.
			BackgroundRunner delRunner = factoryCallback.getViewFactory(info, env);
			RunnerProxy proxy = new RunnerProxy(delRunner, info, env, id);
			proxy.start();
		}
		return true;
	}

	public void registerTC(String id, DataObject dd, V tc) {
		TCKey<T> viewId = new TCKey<>(id, dd);
        registerTC(viewId, tc);
	}

	/**
	 * Fails with IllegalStateException if an opening job for the same key is still recorded, since
	 * that job would register its own window under this key.
	 */
	protected void registerTC(TCKey<T> viewId, V tc) {
		synchronized (openingInProgress) {
	        Preconditions.checkState(!openingInProgress.containsKey(viewId), "Something is wrong in registry: " + viewId);
			views.put(viewId, tc);
			LOG.log(Level.FINE, "TopComponent {0} for {1} registered", new Object[] {tc, viewId});
		}
	}
	
	
	public void unregisterTC(String id, DataObject dd, V tc) {
        TCKey<T> viewId = new TCKey<>(id, dd);
        unregisterTC(viewId, tc);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getChangeSupport().addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getChangeSupport().removePropertyChangeListener(listener);
	}	
	
	private PropertyChangeSupport getChangeSupport() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		return changeSupport;
	}
	
	public static DFItemTCRegistry<DFSchema, ? extends TopComponent> getSchemaEditorRegistry() {
		return SchemaEditorTopComponent.getSchemaRegistry();
	}

	public void unregisterTC(T view, V tc) {
		unregisterTC(new TCKey<T>(view), tc);
	}
	/**
	 * Compares by identity: removing with a different window than the one registered throws and
	 * leaves the map unchanged.
	 */
	protected void unregisterTC(TCKey<T> viewId, V tc) {
	    synchronized(openingInProgress) {
	        V tcInRegistry = views.get(viewId);
	        if (tcInRegistry != tc) {
	            LOG.log(Level.INFO, "Registry contains {0} instead of {1} for {2}.", 
	                    new Object[] {tcInRegistry, tc, viewId});
	            throw new IllegalStateException("unregisterTC error.");
	        }
	        views.remove(viewId);
            LOG.log(Level.FINE, "TopComponent {0} for {1} removed", new Object[] {tc, viewId});
	    }
	}

    /**
     * Called from both the failure path and the AWT phase of RunnerProxy, so it may run twice for
     * one job; the identity check on env keeps a newer job's entry in place.
     */
    protected void removeFromOpening(TCKey<T> id, CreateInfo<T, V> createInfo, DFEnvironmentRO env, V tc) {
        synchronized (openingInProgress) {
            DFEnvironmentRO envInProgress = openingInProgress.get(id);
            if (env == envInProgress) { // only remove if it is the same environment object
                openingInProgress.remove(id);
            }
            // register under the key computed from the current item state
            id = newTCKey(createInfo);
            // tc is null when the factory set no TopComponent, in which case only the opening
            // entry is cleared.
            if (tc != null) {
                views.put(id, tc);
            }
            LOG.log(Level.FINE, "TopComponent {0} for {1} moved from opening to views", new Object[] {tc, id});
        }
	}

	/**
	 * Matches the DataObject by identity and returns a new list, empty when nothing matches; it
	 * reads views without taking the lock.
	 */
	public List<V> getTCs(DataObject dobj) {
		List<V> tcs = new ArrayList<V>();
		for (Map.Entry<TCKey<T>, V> entry : views.entrySet()) {
			if (entry.getKey().dataObject == dobj) {
				tcs.add(entry.getValue());
			}
		}
		return tcs;
	}
	/**
	 * Returns the values view of the internal map, not a copy.
	 */
	public Collection<V> getAllTCs() {
		return views.values();
	}


	/**
	 * Equality uses viewId and dataObject plus the exact runtime class, so a subclass key never
	 * equals a plain TCKey even with the same fields.
	 */
	protected static class TCKey<T extends DFItem> {
		private final String viewId;
		private DataObject dataObject;

        /**
         * dataObject stays null when the item's schema has no SchemaProviderCookie capability.
         */
        protected TCKey(T view) {
		    viewId = view.getId();
            DFSchema schema = DFSchemas.find(view);
            SchemaProviderCookie cake = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
            this.dataObject = cake == null ? null : cake.getDataObject();
		}
		protected TCKey(String id, DataObject dd) {
            this.viewId = id;
            this.dataObject = dd;
        }
		
		@SuppressWarnings("unchecked")
        @Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final TCKey<?> other = (TCKey<?>)obj;
			
			return Objects.equal(viewId, other.viewId) && Objects.equal(dataObject, other.dataObject);
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(viewId, dataObject);
		}
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("viewId", viewId).add("dataObject", dataObject).toString();
        }
	}
	
	/**
	 * Forwards each phase to the factory's runner and adds registry bookkeeping around it.
	 */
	private class RunnerProxy extends BackgroundRunner {
		private final BackgroundRunner delegate;
		private final CreateInfo<T, V> createInfo;
		private final DFEnvironmentRO env;
		private final TCKey<T> id;

		public RunnerProxy(BackgroundRunner delegate, CreateInfo<T, V> createInfo, DFEnvironmentRO env, TCKey<T> id) {
			this.delegate = delegate;
			this.createInfo = createInfo;
			this.env = env;
			this.id = id;
		}

		@Override
		public void phase1InRequestProcessor() {
			delegate.phase1InRequestProcessor();
		}
		@Override
		public boolean phase1Cancelled(CancelException exc) {
			return delegate.phase1Cancelled(exc);
		}
		@Override
		public boolean phase1Exception(Exception exc) {
			// Logs the failure and clears the opening entry; the delegate's return value is passed
			// back unchanged.
			boolean cont = delegate.phase1Exception(exc);
			LOG.log(Level.INFO, "Exception in " + delegate.getClass(), exc);
			removeFromOpening(id, createInfo, env, createInfo.getTopComponent()); 
			return cont;
		}
		@Override
		public void phase1Finally() {
			delegate.phase1Finally();
			// Finishing the feedback here closes progress for the job whether phase 1 succeeded,
			// failed or was cancelled.
			env.getFeedback().finish();
			super.phase1Finally();
		}
		@Override
		public void phase2InAWT() {
			// The finally block clears the opening entry even when the delegate's AWT phase
			// throws, so the item can be opened again.
			try {
				delegate.phase2InAWT();
			} finally {
	            removeFromOpening(id, createInfo, env, createInfo.getTopComponent());
			}
			// Only a window the factory actually created is shown and announced.
			if (createInfo.getTopComponent() != null) {
				openAndActivate(createInfo);
				getChangeSupport().firePropertyChange(WINDOW_OPENED, null, createInfo.getTopComponent());
			}
			super.phase2InAWT();
		}
	};
	
	/**
	 * Carries the item into the factory and the created window back out; the factory's runner is
	 * expected to call setTopComponent, and null means nothing was created.
	 */
	public static class CreateInfo<T extends DFItem, V extends TopComponent> {
		private T item;
		private V topComponent;

		public CreateInfo(T item) {
			this.item = item;
		}
		
		public V getTopComponent() {
			return topComponent;
		}
		public void setTopComponent(V topComponent) {
			this.topComponent = topComponent;
		}

		public T getItem() {
			return item;
		}
		
	}
	
	/**
	 * Supplies the runner that builds the window; env is the same object stored as the opening
	 * job's environment.
	 */
	public interface FactoryCallback<T extends DFItem, V extends TopComponent> {
		BackgroundRunner getViewFactory(CreateInfo<T, V> info, DFEnvironmentRO env);
	}

	protected void openAndActivate(CreateInfo<T, V> createInfo) {
		openAndActivate(createInfo.getTopComponent());
	}
	protected void openAndActivateInEDT(final V tc) {
		// Defers to the AWT event thread because openAndActivate checks that it runs there.
		UIUtilities.invokeInAwtOrLater(new Runnable() {
			@Override
			public void run() {
				openAndActivate(tc);				
			}
		});
	}

	private void openAndActivate(V tc) {
		// Requests visibility and focus only after open, so the window exists in the window system
		// first.
		UIUtilities.checkEDT();
		tc.open();
		tc.requestVisible();
		tc.requestActive();
	}
	
	
}
