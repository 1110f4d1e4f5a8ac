/*
 * Adds a relationship to the schema of the single selected node through the new-item wizard.
 * performAction reads the schema from the node's SchemaProviderCookie and finds the owning entity
 * by walking up the node tree. It presets that entity's ID field as the source field on each
 * relationship type that carries the well-known relationship options, then opens the wizard with
 * an extra step for creating data tree edges. enable uses the same cookie lookup and refuses when
 * there is no schema or it is locked forever.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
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
import org.openide.util.NbBundle;

public final class NewDFRelationshipAction extends AbstractToolbarCookieAction {
    protected int mode() {
        return 8;
    }

    protected Class<?>[] cookieClasses() {
        return new Class[]{SchemaProviderCookie.class};
    }

    protected void performAction(Node[] activatedNodes) {
        SchemaProviderCookie cookie = (SchemaProviderCookie)activatedNodes[0].getCookie(SchemaProviderCookie.class);
        DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
        List<DFNewType<DFRelationship>> newTypes = schema.getRelationships().getNewTypes();
        DFEntity srcEntity = this.findEntity(activatedNodes[0]);
        // When no ancestor carries an entity, the types keep whatever source field they had and
        // the wizard still opens.
        if (srcEntity != null) {
            for (DFNewType<DFRelationship> nt : newTypes) {
                DFNewTypeOptions nto = nt.getOptions();
                // Only options of the well-known relationship kind take a source field; other
                // option types are left untouched.
                if (nto instanceof DFNewTypeWellKnownOptions.NewRelationship) {
                    ((DFNewTypeWellKnownOptions.NewRelationship)nto).setSrcField(srcEntity.getIdField());
                }
            }
        }

        // The single extra NewEdgesForRelshipStep is handed to the wizard alongside its standard
        // pages.
        NewDFItemWizardIterator.showWizard(schema, newTypes, null, NewDFItemWizardIterator.WizardType.RELATIONSHIP, Collections.singletonList(new NewEdgesForRelshipStep()), null);
    }

    public boolean enable(Node[] activatedNodes) {
        // The parent's cookie and mode checks run first; only then is the schema examined.
        if (!super.enable(activatedNodes)) {
            return false;
        } else if (activatedNodes != null && activatedNodes.length != 0) {
            SchemaProviderCookie cookie = (SchemaProviderCookie)activatedNodes[0].getCookie(SchemaProviderCookie.class);
            if (cookie == null) {
                return false;
            } else {
                DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
                return schema != null && !DIFUtilities.getLockable(schema).isLockedForever();
            }
        } else {
            return false;
        }
    }

    public String getName() {
        return NbBundle.getMessage(NewDFRelationshipAction.class, "NAME_addRelationship");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected boolean asynchronous() {
        return false;
    }

    protected String iconResource() {
        return "com/im/df/resources/dfitems/relationship-new.png";
    }

    /**
     * Recurses from the node towards the root, returning the item of the nearest node whose lookup
     * holds an EntityCookie, or null once a node has no parent.
     */
    private DFEntity findEntity(Node n) {
        EntityCookie ec = n.getLookup().lookup(EntityCookie.class);
        if (ec != null) {
            return ec.getItem();
        } else {
            Node p = n.getParentNode();
            return p == null ? null : this.findEntity(p);
        }
    }
}
