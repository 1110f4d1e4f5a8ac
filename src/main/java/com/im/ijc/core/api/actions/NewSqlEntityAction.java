/*
 * Supplies what a new-entity action needs for SQL entities: a type filter on SqlEntityCapability,
 * the icon and name, the ENTITY wizard type, and a promote-fields panel as an extra wizard page.
 * NewSqlEntityWithoutDataTreeAction reuses the filter and the panel.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.nodes.promotefields.PromoteFieldsWizardPanel;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

public class NewSqlEntityAction extends NewDFEntityAbstractAction {

    @Override
    protected java.util.List<DFNewType<DFEntity>> filterNewTypes(java.util.List<DFNewType<DFEntity>> newTypes) {
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false, new Class[]{SqlEntityCapability.class}, null);
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/datatree-std-new.png";
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewSqlEntityAction.class, "NAME_NewSqlEntity");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }

    @Override
    protected WizardDescriptor.Panel getExtraPanel() {
        // A new panel is built on every call, so each wizard run gets its own
        // PromoteFieldsWizardPanel instance.
        return new PromoteFieldsWizardPanel();
    }

}
