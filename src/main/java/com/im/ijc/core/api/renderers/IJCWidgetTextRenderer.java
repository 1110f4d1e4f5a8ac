/*
 * Turns a value into text plus formatting details and reports an export number pattern and whether
 * the output spans several lines.
 */
package com.im.ijc.core.api.renderers;

import java.awt.Color;
import java.awt.Font;

import org.openide.util.Lookup;

public interface IJCWidgetTextRenderer extends Lookup.Provider {

    /**
     * Shared text-length limit available to every implementation.
     */
    static final int MAX_TEXT_LENGTH = 60_000;

    /**
     * Carries the text together with font, alignments, colours and wrapping. QueryRendererHelper
     * reads the background and alignments from it.
     */
    interface TextFormatInfo {
        String getValueAsText();
        Font getFont();
        int getHorizontalAlignment();
        int getVerticalAlignment();
        Color getBackground();
        Color getForeground();
        boolean getLineWrap();
    }


    TextFormatInfo getTextFormatInfo(Object value);

    @Override
    Lookup getLookup();

    String getExportNumberFormatPattern();

    boolean isMultiLine();
}
