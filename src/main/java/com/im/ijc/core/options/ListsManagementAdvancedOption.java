/*
 * Adds a lists-management page to the advanced options. Its display name and tooltip come from the
 * resource bundle, and every create() call returns a new ListsManagementOptionsPanelController.
 */
package com.im.ijc.core.options;

import org.netbeans.spi.options.AdvancedOption;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.NbBundle;

public final class ListsManagementAdvancedOption extends AdvancedOption {

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(ListsManagementAdvancedOption.class, "AdvancedOption_DisplayName_ListsManagement");
    }

    @Override
    public String getTooltip() {
        return NbBundle.getMessage(ListsManagementAdvancedOption.class, "AdvancedOption_Tooltip_ListsManagement");
    }

    @Override
    public OptionsPanelController create() {
        return new ListsManagementOptionsPanelController();
    }

}
