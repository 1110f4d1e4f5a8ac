/*
 * Base for add-field actions. Subclasses pick which field new-types apply and which wizard type to
 * show, and the base runs the field wizard for the selected entity with those types. Enablement
 * needs an entity that is not locked forever, an item-action switch that is on for the concrete
 * subclass, and at least one type that passes the filter.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

/**
 * Add field action.
 */
public abstract class NewDFFieldAbstractAction extends AbstractToolbarCookieAction {
    @Override
    protected void performAction(Node[] activatedNodes) {
        DFEntity entity = findEntity(activatedNodes);
        List<DFNewType<DFField>> newTypes = filterNewTypes(entity.getFields().getNewTypes());
        // The wizard type comes from the subclass, so the same entity and filter logic drives
        // plain, calculated and chemical-terms field wizards.
        NewDFItemWizardIterator.showWizard(entity, newTypes, null, getType());
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[] {EntityCookie.class, FieldCookie.class};
    }

    protected abstract List<DFNewType<DFField>> filterNewTypes(List<DFNewType<DFField>> newTypes);
    
    protected abstract NewDFItemWizardIterator.WizardType getType();

    @Override
    public boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes)) {
            DFEntity entity = findEntity(activatedNodes);
            if (entity != null && !DIFUtilities.getLockable(entity).isLockedForever()) {
                // The switch is keyed on the simple class name of the subclass, e.g.
                // NewDFFieldAction. Renaming a subclass therefore changes which switch controls
                // it.
                String actionName = getClass().getSimpleName();
                if (!DIFUtilities.isItemActionEnabled(entity, actionName)) {
                    return false;
                }
                List<DFNewType<DFField>> newTypes = filterNewTypes(entity.getFields().getNewTypes());
                // Applies the same filter as performAction(), so an enabled action always has at
                // least one type to offer.
                return !newTypes.isEmpty();
            }
        }
        return false;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
