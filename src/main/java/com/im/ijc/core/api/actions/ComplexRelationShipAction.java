package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFRelationship;

import javax.swing.Action;

import org.openide.util.NbBundle;

/**
 * Adds a new complex (many to many) relationship to a entity.
 */
public final class ComplexRelationShipAction extends AbstractNewDFRelationshipAction {

    /**
     * Default constructor.
     */
    public ComplexRelationShipAction() {
        //implement only some static texts
        putProperty(Action.SHORT_DESCRIPTION, NbBundle.getMessage(ComplexRelationShipAction.class, "ComplexRelationShipAction.shortDesc"));
    }

    @Override
    public DFRelationship.Type getType() {
        // The relationship type is the only behaviour this subclass supplies. Its name and
        // description come from bundle keys.
        return DFRelationship.Type.MANY_TO_MANY;
    }

    public String getName() {
        return NbBundle.getMessage(ComplexRelationShipAction.class, "ComplexRelationShipAction.name");
    }
}
