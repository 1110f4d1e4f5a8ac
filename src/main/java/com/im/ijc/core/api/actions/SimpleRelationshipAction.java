/*
 * Creates a relationship of many-to-one type, with its own name and tooltip text taken from the
 * resource bundle.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFRelationship;

import javax.swing.Action;

import org.openide.util.NbBundle;

public final class SimpleRelationshipAction extends AbstractNewDFRelationshipAction {

    public SimpleRelationshipAction() {
        // Sets the tooltip text shown for this action.
        putProperty(Action.SHORT_DESCRIPTION, NbBundle.getMessage(SimpleRelationshipAction.class, "SimpleRelationshipAction.shortDesc"));
    }

    @Override
    public DFRelationship.Type getType() {
        return DFRelationship.Type.MANY_TO_ONE;
    }

    public String getName() {
        return NbBundle.getMessage(SimpleRelationshipAction.class, "SimpleRelationshipAction.name");
    }
}
