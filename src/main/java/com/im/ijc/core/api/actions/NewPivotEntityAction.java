/*
 * Starts the entity wizard for pivot entities, delegating type filtering to the default
 * AbstractFilterPivotEntityNT and refusing to proceed without a pivoting license. performAction
 * checks the license first and only then hands over to the inherited entity wizard flow. No extra
 * wizard panel is supplied.
 */
package com.im.ijc.core.api.actions;

import com.chemaxon.dif.pivot.spi.AbstractFilterPivotEntityNT;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.List;

import org.openide.WizardDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class NewPivotEntityAction extends NewDFEntityAbstractAction {
    @Override
    protected List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes) {
        return AbstractFilterPivotEntityNT.getDefault().filterNewTypes(newTypes);
    }

    protected void performAction(Node[] activatedNodes) {
        // The license check shows its own info dialog, so a failed check just returns.
        if (!this.checkAndNotifyPivotingLicense()) {
            return;
        }

        super.performAction(activatedNodes);
    }

    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/datatree-std-new.png";
    }

    public String getName() {
        return NbBundle.getMessage(NewPivotEntityAction.class, "NAME_NewPivotEntity");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }

    @Override
    protected WizardDescriptor.Panel getExtraPanel() {
        return null;
    }

    /**
     * Returns whether the pivoting license exists, telling the user in an info dialog when it does
     * not; the message text comes from the bundle of NewPivotEntityWithoutDataTreeAction.
     */
    protected boolean checkAndNotifyPivotingLicense() {
        if (!IJCLicenses.hasPivotingLicense()) {
            Dialogs.showInfo(NbBundle.getMessage(NewPivotEntityWithoutDataTreeAction.class, "MSG_PivotLicense_Needed"));
            return false;
        } else {
            return true;
        }
    }
}
