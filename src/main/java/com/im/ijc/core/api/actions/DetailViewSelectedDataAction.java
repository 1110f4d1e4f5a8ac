/*
 * Opens a viewer for the current selection of a browse widget. It is enabled only when rows exist,
 * the base class accepts the selection, and the widget is Viewable and reports that selection as
 * viewable.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.views.IJCWidget;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class DetailViewSelectedDataAction extends AbstractBrowseFieldSelectionAwareAction
{

    @Override
    public String getName()
    {
        return NbBundle.getMessage(DetailViewSelectedDataAction.class, "NAME_ViewCellAction");
    }

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        // The cast relies on enableAccordingToCurrentSelection having accepted only Viewable
        // widgets.
        IJCWidget.Viewable
                viewable = (IJCWidget.Viewable) findWidget(activatedNodes);
        viewable.showViewer();
    }

    @Override
    protected boolean enableWhenNoRows()
    {
        return false;
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget)
    {
        if (super.enableAccordingToCurrentSelection(widget) && widget instanceof IJCWidget.Viewable)
        {
            return ((IJCWidget.Viewable) widget).isSelectionViewable();
        }
        return false;
    }
}
