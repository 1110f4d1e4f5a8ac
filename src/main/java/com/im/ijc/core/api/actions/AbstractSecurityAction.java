package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.openide.nodes.Node;

/**
 * This is abstract class for all actions involved in Access-Right/Roles Wizard.
 */
public abstract class AbstractSecurityAction extends AbstractToolbarCookieAction {

	/**
	 * Finds the desired 'capability' for the schema (only for single-select).
	 * @param activatedNodes Array of activated nodes. Please pass only array
	 *   with single-item!
	 * @param capabilityClass the capability to look for
	 * @return the capability or null if not found
	 */
	protected static <T extends DFCapability> T findSchemaCapability(Node[] activatedNodes, Class<T> capabilityClass) {
		// Any node count other than one, a missing cookie, or a missing schema gives null rather
		// than an error.
		if (activatedNodes.length == 1) {
			SchemaProviderCookie schemaCoookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
			if (schemaCoookie != null) {
				DFSchema s = schemaCoookie.getSchemaProvider(false).getState().getSchema();
				if (s != null) {
					// Null when the schema lacks the requested capability.
					return DIFUtilities.findCapability(s, capabilityClass);
				}
			}
		}
		return null;
	}
}
