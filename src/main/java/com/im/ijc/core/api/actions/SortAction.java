/*
 * Shared base for the ascending and descending sort actions, each fixed to one direction and icon.
 * It is enabled only when exactly one sortable field is selected in a widget with a vertex state,
 * and only when its directive differs from the current sort. Performing it replaces the whole sort
 * with a single-field directive on that field.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SortDirective;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.List;

import org.openide.nodes.Node;

public abstract class SortAction extends AbstractBrowseFieldSelectionAwareAction {

    private final boolean isAscending;
    private final String iconFile;

    public SortAction(boolean isAscending, String iconFile) {
        super(true, true);
        this.isAscending = isAscending;
        this.iconFile = iconFile;
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        IJCWidget widget = findWidget(activatedNodes);
        // Relies on the enablement check having found a widget with exactly one selected field;
        // otherwise the lookup or get(0) fails.
        DFField f = (DFField) widget.getSelectedFields().get(0);
        IJCCoreUtils.setSort(widget.getVertexState(), 
                SortDirective.create(f, isAscending));
    }

    @Override
    protected String iconResource() {
        // iconFile is a file name inside the shared actions resource folder.
        return "com/im/ijc/core/resources/actions/" + iconFile;
    }

    @Override
    protected boolean enableWhenNoRows() {
        return true;
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        if (super.enableAccordingToCurrentSelection(widget)) {
            List<? extends DFField> fields = widget.getSelectedFields();
            if (fields.size() != 1) {
                return false;
            }
            DFField f = fields.get(0);
            if (!f.isSortable()) {
                return false;
            }
            DFResultSet.VertexState vs = widget.getVertexState();
            if (vs != null) {
                SortDirective currentSort = vs.getSort();
                // For example, if the view is sorted ascending on that field, the ascending action
                // turns off and the descending one stays on.
                return !SortDirective.create(f, isAscending).equals(currentSort); // Just one field by now!
            }
        }
        return false;
    }
}
