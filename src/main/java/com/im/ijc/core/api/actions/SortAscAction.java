/*
 * Ascending sort action, using the sortasc.png icon and its own bundle label.
 */
package com.im.ijc.core.api.actions;

import org.openide.util.NbBundle;

public class SortAscAction extends SortAction {

    public SortAscAction() {
        super(true, "sortasc.png");
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(SortAscAction.class, "NAME_Sort_Ascending");
    }
}
