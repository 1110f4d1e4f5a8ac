package com.im.ijc.core.api.renderers;

import com.im.df.api.dml.DFTermExpression;

import javax.swing.JEditorPane;

/**
 * Similar to {@link IJCWidgetTextRenderer} but provides capability to present values textually
 * using styles.
 *
 */
public interface IJCWidgetStyledTextRenderer {

    /**
     * Fills target using formatInfo; filter is a query expression passed along for the styling.
     */
    void updateTextComponent(JEditorPane target, DFTermExpression filter, IJCWidgetTextRenderer.TextFormatInfo formatInfo);

}
