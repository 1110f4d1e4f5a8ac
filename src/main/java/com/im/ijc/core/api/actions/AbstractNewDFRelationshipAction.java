package com.im.ijc.core.api.actions;

import com.google.common.annotations.VisibleForTesting;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.edit.datatree.NewEdgesForRelshipStep;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.Collections;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;

/**
 * Action to create a new relationship using the DF framework.<p>
 *
 * This is ABSTRACT class. Subclasses define the relationship type
 * which is created, see {@link #getType()}.
 */
public abstract class AbstractNewDFRelationshipAction extends AbstractToolbarCookieAction {

	@Override
	protected final int mode() {
		// Exactly one node must carry the cookie, because performAction and findNewType read only
		// the first activated node.
		return MODE_EXACTLY_ONE;
	}

	@Override
	protected final Class<?>[] cookieClasses() {
		return new Class[] {SchemaProviderCookie.class};
	}

	/**
	 * What type of relationship do we want to create?
	 */
	public abstract DFRelationship.Type getType();

	@Override
	protected final void performAction(Node[] activatedNodes) {
		// A null pair means there is no schema or no matching new-type, and then no wizard opens.
		Pair<DFSchema, DFNewType<DFRelationship>> pair = findNewType(activatedNodes);
		if (pair != null) {
			// The wizard gets the schema, only the matching new-type, and an extra step for
			// creating edges.
			NewDFItemWizardIterator.showWizard(
					(DFItem) pair.first, //schema 
					Collections.singletonList((DFNewType) pair.second), //single relationship new type 
					null,  
					NewDFItemWizardIterator.WizardType.RELATIONSHIP,  
					Collections.singletonList(new NewEdgesForRelshipStep()), //additional wizard step for creating edges
					null
			);
		}
	}

	@Override
	public final boolean enable(Node[] activatedNodes) {
		// The null and empty guard protects the activatedNodes[0] access below.
		if (!super.enable(activatedNodes) || activatedNodes == null || activatedNodes.length == 0) {
			return false;
		}
		SchemaProviderCookie cookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
		if (cookie == null) {
			return false;
		}
		// A provider whose state has no schema yet leaves the action disabled.
		DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
		if (schema == null) {
			return false;
		}
		// A schema locked forever cannot take new relationships, so the action stays disabled.
		return !DIFUtilities.getLockable(schema).isLockedForever();
	}

	@Override
	public final HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

	@Override
	protected final boolean asynchronous() {
		return false;
	}

	@Override
	protected String iconResource() {
		return "com/im/df/resources/dfitems/relationship-new.png";
	}

	/**
	 * Returns the first new-type whose options describe a relationship
	 * of the type returned by {@link #getType()}.
	 * @param newTypes  the available relationship new-types
	 * @return the matching new-type or null if none matches
	 */
    protected DFNewType<DFRelationship> filterNewTypes(List<? extends DFNewType<DFRelationship>> newTypes) {
    	// The first match wins, so list order decides when several new-types share the type. An
    	// empty list yields null.
    	for (DFNewType<DFRelationship> nt : newTypes) {
			DFNewTypeOptions options = nt.getOptions();
			if (options instanceof DFNewTypeWellKnownOptions.NewRelationship) {
				DFNewTypeWellKnownOptions.NewRelationship rel = (DFNewTypeWellKnownOptions.NewRelationship) options;
				if (rel.getRelType() == getType()) {
					return nt;
				}
			}
		}
    	return null;
    }

    /**
     * Returns source entity of given node or its parent.
     * @param n cannot be null
     */
    @VisibleForTesting
    static DFEntity findEntity(Node n) {
    	// Walks up the parent chain until some node has an EntityCookie. Reaching the root without
    	// one gives null.
    	EntityCookie ec = n.getLookup().lookup(EntityCookie.class);
    	if (ec != null) {
    		return ec.getItem();
    	}
    	Node p = n.getParentNode();
    	return p == null ? null : findEntity(p);
    }

	/**
	 * Finds the schema of the first node and the new-type for the relationship.
	 * If an entity is found for the node, its id field is set as the source
	 * field of the relationship.
	 * @param nodes  the activated node/s
	 * @return pair of target-Schema and new-type for relationship. Null if either
	 *    schema or the respective new-type is not found.
	 */
	@VisibleForTesting
	Pair<DFSchema, DFNewType<DFRelationship>> findNewType(Node[] nodes) {
		// There is no null or empty check here; this relies on enable() having confirmed a first
		// node with this cookie.
		SchemaProviderCookie cookie = nodes[0].getCookie(SchemaProviderCookie.class);
		DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
		if (schema != null) {
			DFNewType<DFRelationship> nt = filterNewTypes(schema.getRelationships().getNewTypes());
			if (nt != null) {
				DFEntity srcEntity = findEntity(nodes[0]);
				if (srcEntity != null) {
					DFNewTypeOptions nto = nt.getOptions();
					if (nto instanceof DFNewTypeWellKnownOptions.NewRelationship) {
						DFNewTypeWellKnownOptions.NewRelationship nr = (DFNewTypeWellKnownOptions.NewRelationship) nto;
						// This changes the options held by the new-type itself, so the wizard
						// opens with the entity's id field as the source field.
						nr.setSrcField(srcEntity.getIdField());
					}
				}
				// The pair is returned even when no entity is found, and the source field is then
				// left untouched.
				return Pair.of(schema, nt);
			}
		}
		return null;
	}
}
