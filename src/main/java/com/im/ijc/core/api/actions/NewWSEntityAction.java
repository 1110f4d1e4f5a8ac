/*
 * Supplies a new-entity action for web service entities. It picks types by an exact type-name
 * match instead of a capability filter and adds no extra wizard panel.
 */
package com.im.ijc.core.api.actions;

import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.Collections;
import java.util.List;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

/**
 * Action allowing to create new web service entity
 */
public class NewWSEntityAction extends NewDFEntityAbstractAction {
    /**
     * Compared with DFNewType.getType() using equals, so only this exact string selects a type.
     */
    final static private String WS_ENTITY_TYPE = "IJC_Default_Implementation_v1_WebServiceEntity";

    @Override
    protected java.util.List<DFNewType<DFEntity>> filterNewTypes(java.util.List<DFNewType<DFEntity>> newTypes) {
        List<DFNewType<DFEntity>> ret = Lists.newArrayList();
        // A null input list yields an empty result rather than an exception.
        if (newTypes != null) {
            for (DFNewType<DFEntity> newType : newTypes) {
                // Types flagged by isForAddingExistingItem are skipped even when their type name
                // matches.
                if (!newType.isForAddingExistingItem() && WS_ENTITY_TYPE.equals(newType.getType())) {
                    ret.add(newType);
                }
            }
        }
        // The returned list is read-only, so callers cannot add to it.
        return Collections.unmodifiableList(ret);
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/datatree-std-new.png";
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewWSEntityAction.class, "NAME_NewWSEntity");
    }

    @Override
    protected NewDFItemWizardIterator.WizardType getType() {
        return NewDFItemWizardIterator.WizardType.ENTITY;
    }

    @Override
    protected WizardDescriptor.Panel getExtraPanel() {
        // Returns null, so the wizard gets no extra panel for web service entities.
        return null;
    }

}
