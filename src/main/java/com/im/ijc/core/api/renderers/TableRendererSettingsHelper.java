/*
 * Lets table renderer settings notify Swing ChangeListeners that callers add and remove.
 */
package com.im.ijc.core.api.renderers;

import javax.swing.event.ChangeListener;

public interface TableRendererSettingsHelper {

    public void addChangeListener(ChangeListener listener);

    public void removeChangeListener(ChangeListener listener);

}
