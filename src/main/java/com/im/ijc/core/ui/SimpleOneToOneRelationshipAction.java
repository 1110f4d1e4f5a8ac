/*
 * Supplies the relationship type, localized name and tooltip for an action that creates a
 * one-to-one relationship; the rest of its behavior comes from AbstractNewDFRelationshipAction.
 */
package com.im.ijc.core.ui;

import com.im.df.api.ddl.DFRelationship;
import com.im.ijc.core.api.actions.AbstractNewDFRelationshipAction;

import javax.swing.Action;

import org.openide.util.NbBundle;

public final class SimpleOneToOneRelationshipAction extends AbstractNewDFRelationshipAction 
{
    public SimpleOneToOneRelationshipAction()
    {
        // Tooltip text is looked up from this class's bundle when the action is constructed.
        putProperty(Action.SHORT_DESCRIPTION, NbBundle.getMessage(SimpleOneToOneRelationshipAction.class, "SimpleOneToOneRelationshipAction.shortDesc"));
   }

    @Override
    public DFRelationship.Type getType()
    {
        return DFRelationship.Type.ONE_TO_ONE;
    }
    
    public String getName() {
        return NbBundle.getMessage(SimpleOneToOneRelationshipAction.class, "SimpleOneToOneRelationshipAction.name");
    }

}
