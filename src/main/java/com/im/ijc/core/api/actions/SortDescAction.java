/*
 * Descending sort action, using the sortdesc.png icon and its own bundle label.
 */
package com.im.ijc.core.api.actions;

import org.openide.util.NbBundle;

public class SortDescAction extends SortAction {

    public SortDescAction() {
        super(false, "sortdesc.png");
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(SortDescAction.class, "NAME_Sort_Descending");
    }
}
