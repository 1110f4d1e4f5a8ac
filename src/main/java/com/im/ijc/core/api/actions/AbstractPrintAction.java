/*
 * Base for print and preview actions. It is enabled only when every activated node offers an
 * AdvancedPrintCookie (MODE_ALL), the superclass check passes and the first node's schema allows
 * data export. Subclasses reach the print cookie through getFirstCookie.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.security.AccessControls;
import com.im.ijc.core.api.cookie.AdvancedPrintCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;

/**
 * Action to trigger Print/Preview of an item.
 */
public abstract class AbstractPrintAction extends AbstractToolbarCookieAction {

	/**
	 * Returns 1st cookie 
	 * @param activatedNodes
	 */
    protected AdvancedPrintCookie getFirstCookie(Node[] activatedNodes) {
        // Null or empty input fails here with a descriptive exception instead of a null-pointer or
        // index error; only the first node's cookie is returned, even when several nodes are
        // selected.
        Preconditions.checkNotNull(activatedNodes, "activatedNodes is null");
        Preconditions.checkArgument(activatedNodes.length > 0, "activatedNodes is empty");
        return (AdvancedPrintCookie) activatedNodes[0].getCookie(AdvancedPrintCookie.class);
    }

    @Override
    protected int mode() {
        return MODE_ALL;
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[] {AdvancedPrintCookie.class};
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
    
	@Override
	public boolean enable(Node[] activatedNodes) {
		if (!super.enable(activatedNodes)) {
			return false;
		}
		// Only the first node's schema is checked, and a first node without a SchemaProviderCookie
		// disables the action.
		SchemaProviderCookie schemaCookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
		if (schemaCookie != null) {
			DFSchema schema = schemaCookie.getSchemaProvider(false).getState().getSchema();
			return AccessControls.canExportData(schema);
		}
		return false;
	}
}
