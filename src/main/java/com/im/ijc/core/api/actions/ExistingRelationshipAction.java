/*
 * Resolves the new-relationship type for linking an existing relationship, for the inherited
 * relationship action. filterNewTypes selects the type by the class of its options rather than by
 * a relationship type, and getType returns null rather than a DFRelationship.Type. The constructor
 * sets the Swing short description, which serves as the tooltip text.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.List;

import org.openide.util.NbBundle;

public final class ExistingRelationshipAction extends AbstractNewDFRelationshipAction {

    public ExistingRelationshipAction() {
        super();
        // ShortDescription is the key Swing reads for an action's tooltip.
        putProperty("ShortDescription", org.openide.util.NbBundle.getMessage(ExistingRelationshipAction.class, "ExistingRelationshipAction.shortDesc")); //NOI18N
    }

    @Override
    public DFRelationship.Type getType() {
        return null;
    }

    @Override
    protected DFNewType<DFRelationship> filterNewTypes(List<? extends DFNewType<DFRelationship>> newTypes) {
        // The first type in list order whose options are ExistingRelationship options wins; later
        // matches are ignored.
        for (DFNewType<DFRelationship> nt : newTypes) {
            DFNewTypeOptions options = nt.getOptions();
            if (options instanceof DFNewTypeWellKnownOptions.ExistingRelationship) {
                return nt;
            }
        }
        // Returns null when the list is empty or no type carries those options.
        return null;
    }

    public String getName() {
        return org.openide.util.NbBundle.getMessage(ExistingRelationshipAction.class, "ExistingRelationshipAction.name");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/relationship-existing.png"; //NOI18N
    }
}
