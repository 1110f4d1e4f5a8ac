/*
 * Supplies Swing components that show a value on screen and for printing, and exposes further
 * capabilities through its lookup.
 */
package com.im.ijc.core.api.renderers;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.openide.util.Lookup;

public interface IJCWidgetRenderer extends Lookup.Provider {

    /* Площадь между ячейками */
    public static final Border BORDER = new EmptyBorder(1, 1, 1, 1);


    /**
     * The selection flag lets the component show the selected state.
     */
    public JComponent getWidgetRendererComponent(Object value, boolean isSelected);
    public JComponent getWidgetPrintRendererComponent(Object value, boolean isSelected);

}
