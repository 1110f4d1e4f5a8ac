/*
 * Adds a confirmations page to the advanced options, with its display name and tooltip taken from
 * the resource bundle.
 */
package com.im.ijc.core.options;

import org.netbeans.spi.options.AdvancedOption;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.NbBundle;

public final class ConfirmationsAdvancedOption extends AdvancedOption {

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(ConfirmationsAdvancedOption.class, "AdvancedOption_DisplayName_Confirmations");
    }

    @Override
    public String getTooltip() {
        return NbBundle.getMessage(ConfirmationsAdvancedOption.class, "AdvancedOption_Tooltip_Confirmations");
    }

    @Override
    public OptionsPanelController create() {
        // Every call returns a new controller, so no controller is shared between calls.
        return new ConfirmationsOptionsPanelController();
    }

}
