/*
 * Starts editing the selection of the active widget. It is enabled only when there are rows, the
 * widget supports editing, and the widget reports its current selection as editable.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class StartEditSelectedDataAction extends AbstractBrowseFieldSelectionAwareAction {

    public StartEditSelectedDataAction() {
        super(true, true);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(StartEditSelectedDataAction.class, "NAME_EditCellAction");
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        // The cast holds because enablement requires the widget to implement IJCWidget.Editable.
        IJCWidget.Editable editable = (IJCWidget.Editable) findWidget(activatedNodes);
        editable.startEdit();
    }

    @Override
    protected boolean enableWhenNoRows() {
        // Returning false keeps the action off when the view has no rows.
        return false;
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        if (super.enableAccordingToCurrentSelection(widget) && widget instanceof IJCWidget.Editable) {            
            return ((IJCWidget.Editable) widget).isSelectionEditable();
        } else {
            return false;
        }
    }
}
