/* Stand-in for the absent forms module: the canvas widget's factory (layer IJC/FormComponents/CanvasWidget.instance). */
package com.im.ijc.stubs.upper.views;

public final class CanvasWidgetFactory extends GridWidgetFactory {

    public static final String FACTORY_ID = "CanvasWidget";

    public CanvasWidgetFactory() {
        super(FACTORY_ID, "LBL_CanvasWidget", CanvasWidget::new);
    }
}
