/*
 * Rebuilds a chemical index for a single selected metadata node that exposes an IndexInfo. enable
 * rejects nodes without a table, schemas lacking the JChem schema capability, JChem cartridge base
 * tables, indexes the index capability cannot rebuild, and schemas locked forever. performAction
 * then runs rebuildIndex in a background runner tied to the schema's lockable and posts a
 * status-bar message when it finishes.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.capabilities.DBIndexCapability;
import com.im.df.api.capabilities.JChemSchemaCapability;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.ui.IndexInfo;
import com.im.ijc.core.nodes.DatabaseCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Rebuilds chemical index.
 */
public class RebuildIndexAction extends AbstractToolbarCookieAction {

	@Override
	protected void performAction(Node[] activatedNodes) {
		// ii is used without a null check, which relies on enable having found the index info.
		IndexInfo ii = findIndexInfo(activatedNodes);
		final DBIndexCapability indexCap = DIFUtilities.findCapability(ii.getSchema(), DBIndexCapability.class);
		DFLockable lockable = DIFUtilities.getLockable(ii.getSchema());
		// The rebuild work is placed in phase1InRequestProcessor and begins only when start is
		// called below.
		UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, 
				NbBundle.getMessage(RebuildIndexAction.class, "PROGRESS_RebuildingIndex"), true) {
			@Override
			public void phase1InRequestProcessor() {
				indexCap.rebuildIndex(ii.getIndexInfo() , getEnvironment());
				// The message is added only after rebuildIndex returns, so a failed rebuild posts
				// no success status.
				getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, 
						NbBundle.getMessage(RebuildIndexAction.class, "PROGRESS_IndexRebuilded"), null);
			}
		};
		runner.start();
		
	}
	
	@Override
	protected int mode() {
		return CookieAction.MODE_EXACTLY_ONE;
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(RebuildIndexAction.class, "NAME_RebuildIndex");
	}

	@Override
	public HelpCtx getHelpCtx() {
		return new HelpCtx(RebuildIndexAction.class);
	}
	
	@Override
	protected Class<?>[] cookieClasses() {
		return new Class<?>[] {DatabaseCookie.Metadata.class};
	}
	
	@Override
	public boolean enable(Node[] activatedNodes) {
		// The inherited check requires exactly one node carrying the Metadata cookie.
		if(!super.enable(activatedNodes)) {
			return false;
		}
		IndexInfo ii = findIndexInfo(activatedNodes);
		if(ii == null) {
			return false;
		}
		DBTableInfo table = ii.getTable();
		if(table == null) {
			return false;
		}
		JChemSchemaCapability jchemSchema = DIFUtilities.findCapability(ii.getSchema(), 
				JChemSchemaCapability.class);
		if(jchemSchema == null) {
			return false;
		}
		// Tables that the JChem schema reports as cartridge base tables are excluded from
		// rebuilding.
		if(jchemSchema.isJChemCartJChemBaseTable(table.getSchema(), table.getName())) {
			return false;
		}
		DBIndexCapability indexCap = DIFUtilities.findCapability(ii.getSchema(), DBIndexCapability.class);
		if(indexCap == null || !indexCap.canBeRebuilded(ii.getIndexInfo())) {
			return false;
		}
		return !DIFUtilities.getLockable(ii.getSchema()).isLockedForever();
	}
	
	// static methods
	
	private static IndexInfo findIndexInfo(Node[] nodes) {
		// Any selection other than one node yields null, which disables the action.
		if(nodes.length == 1) {
			DatabaseCookie.Metadata meta = 
					(DatabaseCookie.Metadata) nodes[0].getCookie(DatabaseCookie.Metadata.class);
			if(meta != null) {
				return meta.getIndex();
			}
		}
		return null;
	}

	@Override
	protected boolean asynchronous() {
		// Returning false runs performAction directly, while the long rebuild itself goes to the
		// background runner.
		return false;
	}
	
}
