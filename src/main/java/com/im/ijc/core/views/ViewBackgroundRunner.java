package com.im.ijc.core.views;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DFViewTCRegistry;
import com.im.ijc.core.api.views.ViewTopComponentsFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;

/**
 * Background runner which opens a view. Performs needed type lookups and
 * data retrieval and then calls
 * {@link ViewTopComponentsFactory#createViewTC} to create the TC with
 * the view.
 */
public final class ViewBackgroundRunner extends BackgroundRunner {
	
	private static final Logger LOG = Logger.getLogger (
					ViewBackgroundRunner.class.getName ());

	// The view to open.
	private final DFView view;
	// Environment to use
	private final DFEnvironmentRO env;
	private ViewTopComponentsFactory factory;
	private DFResultSet resultSet;
	// This is the structure we shall fill with the TC if successful
	private final DFViewTCRegistry.CreateViewInfo createinfo;
	
	/**
	 * Create a new instance configured by given parameters.
	 * @param createinfo This structure will be initially filled with the data to open the view,
	 * finally if the opening was successful it will contain also the TC.
	 * @param env the environment to use while opening the view.
	 */
	public ViewBackgroundRunner (DFViewTCRegistry.CreateViewInfo createinfo, DFEnvironmentRO env) {
		this.createinfo = createinfo;
		view = createinfo.getItem ();
		this.env = env;
	}
	
	/**
	 * Returns whether initial loading is enabled. A schema without the xattr capability always
	 * loads. Boolean.valueOf gives false for null, so a missing attribute also means enabled; only
	 * "true", in any case, turns loading off.
	 */
	private boolean isShowAllGlobal (DFSchema schema) {
		XAttributeCapability xattrCap = DIFUtilities.findCapability (schema, XAttributeCapability.class);
		if (xattrCap == null) {
			return true;
		}
		String strVal = xattrCap.getXAttribute ("TurnOffInitialLoading");
		// If the xattr set to true then initial loading is turned off, but
		// we return whether it is enabled.
		return ! Boolean.valueOf (strVal);
	}
	
	/**
	 * Returns null instead of throwing when the result set is already locked. The caller then
	 * skips loading, and the view opens with whatever data the result set already holds.
	 */
	private DFLock createLock (DFResultSet resultSet) {
		try {
			return resultSet.getLockable ().obtainLock (NbBundle.getMessage (ViewBackgroundRunner.class, "REASON_retrAllData"));
		} catch (AlreadyLockedException exc) {
			LOG.log (Level.INFO,
				"Locking RS failed for " + resultSet.getDataTree ().getName () + ": " + exc.getReason (),
				exc.getLockedBy ());
			return null;
		}
	}

	@Override
	public void phase1InRequestProcessor () {
		// phase2InAWT uses the factory without a null check, so a missing factory has to stop the
		// run here.
		factory = findFactory (view.getType ());
		if (factory == null) {
			throw new IllegalStateException ("No view registered for " + view.getType ());
		}

		env.getFeedback ().addMessage (DFFeedback.Type.PROGRESS_MESSAGE,
			NbBundle.getMessage (ViewBackgroundRunner.class, "MSG_retrInitData"),
			null);

		// The lock is held only while the data is being loaded.
		resultSet = createinfo.getResultSet ();
		if (isShowAllGlobal (resultSet.getDataTree ().getSchema ())) {
			// Lock already used RS.
			DFLock lock = createLock (resultSet);
			if (lock != null) {
				try {
					resultSet.ensureLoaded (EnvUtils.createRWFromRO (env, lock));
				} finally {
					// Released in finally so that a failed load does not leave the result set
					// locked.
					lock.release ();
				}
			}
		}

	}
	
	@Override
	public boolean phase1Exception (Exception exc) {
		LOG.log (Level.WARNING, "Data loading for view " + view.getName () + " failed", exc);
		return false;
	}

	@Override
	public void phase2InAWT () {
		// Relies on factory and resultSet having been set in phase 1.
		AbstractViewTopComponent tc = factory.createViewTC (view, resultSet, env);
		createinfo.setTopComponent (tc);
	}
	
    /**
     * Resolves the factory from the config file "IJC/ViewsTCFactories/<viewType>.instance".
     * Returns null when the file or its InstanceCookie is absent, or when instantiation fails with
     * an IO or class-loading error, which is logged.
     */
    private static ViewTopComponentsFactory findFactory (String viewType) {
		// Views created from a selection use the grid view factory.
        if ("IJC_Default_Implementation_v1_GridViewFromSelection".equals (viewType)) {
            viewType = "IJC_Default_Implementation_v1_GridView";
        }

		// Look up the factory registered for the view type.
		FileObject fo = FileUtil.getConfigFile ("IJC/ViewsTCFactories/" + viewType + ".instance");
		try {
			if (fo == null) return null;
			InstanceCookie ic = DataObject.find (fo).getLookup ().lookup (InstanceCookie.class);
			if (ic == null) return null;
			return (ViewTopComponentsFactory)ic.instanceCreate ();
		} catch (IOException | ClassNotFoundException ex) {
			LOG.log (Level.SEVERE, ex.getMessage (), ex);
			return null;
		}
    }
}
