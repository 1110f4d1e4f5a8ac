/*
 * Registers the startup settings page among the advanced options, with a localized name and
 * tooltip from the bundle, and builds a new StartupSettingsOptionsPanelController on each create
 * call.
 */
package com.im.ijc.core.options;

import org.netbeans.spi.options.AdvancedOption;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.NbBundle;

public class StartupSettingsAdvancedOption extends AdvancedOption {

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(StartupSettingsAdvancedOption.class, "DESCR_startupSettingsDisplayName");
    }

    @Override
    public String getTooltip() {
        return NbBundle.getMessage(StartupSettingsAdvancedOption.class, "DESCR_startupSettingsTooltipText");
    }

    @Override
    public OptionsPanelController create() {
        return new StartupSettingsOptionsPanelController();
    }
}
