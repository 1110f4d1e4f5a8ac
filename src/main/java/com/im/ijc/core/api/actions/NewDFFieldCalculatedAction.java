/*
 * Add-field action for calculated fields. It keeps the field new-types that match the
 * calculated-field capability and opens the calculated-field wizard.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class NewDFFieldCalculatedAction extends NewDFFieldAbstractAction {

    @Override
    protected List<DFNewType<DFField>> filterNewTypes(List<DFNewType<DFField>> newTypes) {
        // The calculated capability goes in the first array and the second stays empty. The filter
        // is shared with enable(), so both see the same types.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false, new Class[] {DFFieldCalculatedCapability.class},
                new Class[0]);
    }

    @Override
    protected String iconResource() {
        return "com/im/df/resources/dfitems/field-calc-new.png";
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewDFFieldCalculatedAction.class, "NAME_NewCalculatedField");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.FIELD_CALCULATED;
    }
    
    /**
     * Replaces the inherited enablement completely. The superclass checks and the per-action
     * switch are not applied, and the lock tested is the user lock of the entity's schema, not the
     * entity's own lock. Beyond a non-empty selection and an entity, it needs at least one
     * calculated type.
     */
    @Override
    public boolean enable(Node[] activatedNodes) {
        if (activatedNodes.length > 0) {
            DFEntity entity = findEntity(activatedNodes);
            if (entity != null) {
                if (entity.getSchema().getUserLockable().isLockedForever()) {
                    return false;
                }
                List<DFNewType<DFField>> newTypes = filterNewTypes(entity.getFields().getNewTypes());
                return !newTypes.isEmpty();
            }
        }
        return false;
    }
}
