/*
 * Offers a toolbar action that refreshes a pivot entity. It applies to exactly one node carrying a
 * SchemaProviderCookie or an EntityCookie. enable asks the default AbstractPivotEntityRefresher
 * whether the entity found in the selection can be refreshed. performAction resolves the schema
 * from the first node, then runs the refresh in a background runner that holds the schema's
 * lockable.
 */
package com.im.ijc.core.api.actions;

import com.chemaxon.dif.pivot.spi.AbstractPivotEntityRefresher;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Action for refreshing a pivot entity.
 *
 */
@SuppressWarnings("serial")
public class RefreshPivotEntityAction extends AbstractToolbarCookieAction {

	private static final HelpCtx HELP_CTX = 
			new HelpCtx(RefreshPivotEntityAction.class);

	@Override
	protected Class<?>[] cookieClasses() {
		return new Class[] {	SchemaProviderCookie.class, EntityCookie.class };
	}

	@Override
	protected int mode() {
		return CookieAction.MODE_EXACTLY_ONE;
	}

	@Override
	public HelpCtx getHelpCtx() {
		return HELP_CTX;
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(this.getClass(), "LBL_RefreshPivotEntity");
	}

	@Override
	protected void performAction(final Node[] activatedNodes) {
		DFSchema schema = findSchema(activatedNodes);
		// When the first node has no SchemaProviderCookie, schema is null and nothing is
		// refreshed.
		if (schema != null) {
			final DFEntity entity = findEntity(activatedNodes);
			String msg = NbBundle.getMessage(this.getClass(), "LOCK_RefreshingPivotEntity");
			UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(
					DIFUtilities.getLockable(schema), msg, false) {
				@Override
				public void phase1InRequestProcessor() {
					// The refresher gets the environment the runner supplies, not one built here.
					AbstractPivotEntityRefresher.getDefault().refreshEntity(entity, getEnvironment());
				}
			};
			runner.start();
		}
	}

	/**
	 * Reads only the first node, which fits MODE_EXACTLY_ONE; the schema comes from the provider's
	 * current state, fetched with getSchemaProvider(false).
	 */
	private DFSchema findSchema(Node[] activatedNodes) {
		SchemaProviderCookie cookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
		return cookie == null ? null : cookie.getSchemaProvider(false).getState().getSchema();
	}

	@Override
	public boolean enable(Node[] activatedNodes) {
		// Enablement rests only on the refresher's verdict for the found entity; the schema cookie
		// is not checked here.
		DFEntity en = findEntity(activatedNodes);
		return AbstractPivotEntityRefresher.getDefault().enabled(en);
	}
}
