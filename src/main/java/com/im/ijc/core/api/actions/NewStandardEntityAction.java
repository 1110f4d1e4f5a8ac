/*
 * Supplies the type filter, icon, name and ENTITY wizard type for a new-entity action offering
 * database-backed entity types. NewStandardEntityWithoutDataTreeAction inherits this filter.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import org.openide.util.NbBundle;

/**
 * Action allowing to create any alternative of a standard table
 */
public class NewStandardEntityAction extends NewDFEntityAbstractAction {

    @Override
    protected java.util.List<DFNewType<DFEntity>> filterNewTypes(java.util.List<DFNewType<DFEntity>> newTypes) {
        // DBEntityCapability goes in the first class array, and StructureEntityCapability and
        // SqlEntityCapability go in the second. NewSqlEntityAction passes SqlEntityCapability in
        // the first position instead.
        return DIFUtilities.findAllAppropriateNewTypes(newTypes, false, new Class[]{DBEntityCapability.class},
                new Class[]{StructureEntityCapability.class, SqlEntityCapability.class});
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/datatree-std-new.png";
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewStandardEntityAction.class, "NAME_NewStandardEntity");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }

}
