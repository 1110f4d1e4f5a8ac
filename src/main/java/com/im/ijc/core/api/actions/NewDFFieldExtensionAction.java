/*
 * Offers a menu action that starts the new-item wizard in field-extension mode, limited to the
 * field types DIFUtilities matches against DFFieldExtensionCapability. The inherited machinery
 * calls filterNewTypes and getType to drive the wizard. enable reuses the same filter, so the
 * action is offered only when the selected entity's schema isn't locked forever and at least one
 * matching type exists.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class NewDFFieldExtensionAction extends NewDFFieldAbstractAction {
    @Override
    protected List<DFNewType<DFField>> filterNewTypes(List<DFNewType<DFField>> newTypes) {
        // The extension capability goes in the first class array and the second stays empty, the
        // reverse of the standard-field action's layout.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false, new Class[]{DFFieldExtensionCapability.class}, new Class[0]);
    }

    protected String iconResource() {
        return "com/im/df/resources/dfitems/field-extension-new.png";
    }

    public String getName() {
        return NbBundle.getMessage(NewDFFieldExtensionAction.class, "NAME_NewExtensionField");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.FIELD_EXTENSION;
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        if (activatedNodes.length > 0) {
            DFEntity entity = this.findEntity(activatedNodes);
            if (entity != null) {
                if (entity.getSchema().getUserLockable().isLockedForever()) {
                    return false;
                } else {
                    List<DFNewType<DFField>> newTypes = this.filterNewTypes(entity.getFields().getNewTypes());
                    return !newTypes.isEmpty();
                }
            }
        }

        return false;
    }
}
