/*
 * Moves the selection to the first row using a step of Integer.MIN_VALUE;
 * createAlwaysEnabledSelection selects index 0, or returns null when the vertex has no rows.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;

import org.openide.util.NbBundle;

// this action moves the selection to the first data row
public class GotoFirstRowAction extends AbstractGotoAction {

    public GotoFirstRowAction() {
        super(true);
    }

    @Override
    protected int getDelta() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(GotoFirstRowAction.class, "NAME_GoToFirstRow");
    }

    @Override
    protected String iconResource() {
        // Yellow icon for the root vertex, green for any other vertex.
        return "com/im/ijc/core/resources/actions/"
                + (isRootVertex() ? "gotofirst-yellow.png" : "gotofirst-green.png");
    }

    @Override
    SelectionDescription createAlwaysEnabledSelection(DFResultSet.VertexState vertexState) {
        return vertexState.getSize() == 0 ? null : SelectionDescription.create(0);
    }
}
