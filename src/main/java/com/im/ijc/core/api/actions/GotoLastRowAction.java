/*
 * Moves the selection to the last row using a step of Integer.MAX_VALUE;
 * createAlwaysEnabledSelection returns null when the vertex has no rows.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;

import org.openide.util.NbBundle;

// this class is responsible for goto last row action
public class GotoLastRowAction extends AbstractGotoAction {

    public GotoLastRowAction() {
        super(true);
    }

    @Override
    protected int getDelta() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(GotoLastRowAction.class, "NAME_GoToLastRow");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/"
                + (isRootVertex() ? "gotolast-yellow.png" : "gotolast-green.png");
    }

    @Override
    SelectionDescription createAlwaysEnabledSelection(DFResultSet.VertexState vertexState) {
        int size = vertexState.getSize();
        // With 10 rows this selects index 9, the last valid index.
        return size == 0 ? null : SelectionDescription.create(size - 1);
    }
}
