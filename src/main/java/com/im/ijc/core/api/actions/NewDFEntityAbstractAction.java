/*
 * Base for actions that open the new-entity wizard on the schema of the selected node. Subclasses
 * choose which entity new-types apply and may supply one extra wizard page. Enablement and
 * invocation apply the same filter to the schema's entity new-types. The action is therefore
 * enabled only when at least one type passes the filter and the schema is not locked forever.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.WizardDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public abstract class NewDFEntityAbstractAction extends AbstractToolbarCookieAction {
    protected NewDFEntityAbstractAction() {}

    @Override
    protected void performAction(Node[] activatedNodes) {
        // Initialisation of the schema provider is forced here, while enable() passes false. A
        // null schema ends the action quietly.
        DFSchema schema = findSchema(activatedNodes, true);
        if (schema == null) {
            return;
        }
        List<DFNewType<DFEntity>> newTypes = filterNewTypes(schema.getEntities().getNewTypes());
        // Nothing happens when no type passes the filter. Otherwise the wizard is shown with the
        // extra panel from getExtraPanel(), which may be null.
        if (!newTypes.isEmpty()) {
            IJCCoreUtils.createNewEntityWizard(schema, newTypes, true, true, getExtraPanel(), null);
        }
    }

    /**
     * Reads only the first node. It returns null when that node has no schema-provider cookie, and
     * both callers then stop.
     */
    protected final DFSchema findSchema(Node[] nodes, boolean forceInit) {
        SchemaProviderCookie cake = nodes[0].getCookie(SchemaProviderCookie.class);
        if (cake != null) {
            return cake.getSchemaProvider(forceInit).getState().getSchema();
        }
        return null;
    }
    @Override
    protected final int mode() {
        return CookieAction.MODE_ANY;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected final Class[] cookieClasses() {
        return new Class[] {SchemaProviderCookie.class, EntityCookie.class};
    }

    /**
     * Decides which entity types are offered. Both enable() and performAction() call it, so the
     * two always see the same set.
     */
    protected abstract List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes);
    
    protected abstract NewDFItemWizardIterator.WizardType getType();

    @Override
    public final boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            DFSchema schema = findSchema(activatedNodes, false);
            if (schema != null && !DIFUtilities.getLockable(schema).isLockedForever()) {
                List<DFNewType<DFEntity>> newTypes = filterNewTypes(schema.getEntities().getNewTypes());
                return !newTypes.isEmpty();
            }
        }
        return false;
    }
    
    /**
     * By default no extra page is added; subclasses override this to insert one wizard panel.
     */
    protected WizardDescriptor.Panel getExtraPanel() {
        return null;
    }

}
