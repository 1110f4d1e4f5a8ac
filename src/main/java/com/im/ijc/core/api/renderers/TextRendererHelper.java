/*
 * Builds a styled Swing document and a matching editor kit from the text and formatting in the
 * TextFormatInfo given at construction. getDocument puts the value text into a new document on
 * each call and applies one paragraph style made from colours, font and horizontal alignment.
 * getEditorKit picks a wrapping kit from the line-wrap flag and passes on the vertical alignment.
 */
package com.im.ijc.core.api.renderers;

import com.im.ijc.core.ui.editors.ForcedWrapEditorKit;
import com.im.ijc.core.ui.editors.FormulaWrapEditorKit;

import java.awt.Font;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.GapContent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Handles document and its attributes on behalf of widget renderers.
 */
public class TextRendererHelper {
    private static final Logger LOG = Logger.getLogger(TextRendererHelper.class.getName());
    /**
     * Initial capacity for GapContent; the content grows past it when the text is longer.
     */
    protected final static int IJC_BUFFER_SIZE_DEFAULT = 512;
    protected final IJCWidgetTextRenderer.TextFormatInfo textFormatInfo;

    public TextRendererHelper(IJCWidgetTextRenderer.TextFormatInfo textFormatInfo) {
        this.textFormatInfo = textFormatInfo;
    }

    public Document getDocument() {
        StyleContext sc = new StyleContext();
        DefaultStyledDocument doc = new DefaultStyledDocument(new GapContent(IJC_BUFFER_SIZE_DEFAULT), sc);
        try {
            // A failed insert is only logged, so the document is still styled and returned without
            // the text.
            doc.insertString(0, textFormatInfo.getValueAsText(), null);
        } catch (BadLocationException ex) {
            LOG.log(Level.INFO, null, ex);
        }

        Style style = sc.addStyle("Default", null);
        Font font = textFormatInfo.getFont();
        addAttribute(style, StyleConstants.Foreground, textFormatInfo.getForeground());
        addAttribute(style, StyleConstants.Background, textFormatInfo.getBackground());
        // The font must not be null: unlike the colours, font attributes are added without the
        // null check in addAttribute.
        style.addAttribute(StyleConstants.FontSize, font.getSize());
        style.addAttribute(StyleConstants.FontFamily, font.getFamily());
        style.addAttribute(StyleConstants.Bold, font.isBold());
        style.addAttribute(StyleConstants.Italic, font.isItalic());
        style.addAttribute(StyleConstants.Alignment, textFormatInfo.getHorizontalAlignment());
        // The style covers every paragraph spanning the text; false merges these attributes into
        // existing ones instead of replacing them.
        doc.setParagraphAttributes(0, textFormatInfo.getValueAsText().length(), style, false);
        return doc;
    }

    public EditorKit getEditorKit() {
        // Line wrap on selects FormulaWrapEditorKit, off selects ForcedWrapEditorKit; both get the
        // vertical alignment.
        return textFormatInfo.getLineWrap() ? new FormulaWrapEditorKit(textFormatInfo.getVerticalAlignment())
            : new ForcedWrapEditorKit(textFormatInfo.getVerticalAlignment());
    }

    protected void addAttribute(Style style, Object attr, Object value) {
        if (value != null) {
            style.addAttribute(attr, value);
        } else {
            // A null value leaves the attribute unset in the style, and the gap is only logged at
            // FINE level.
            LOG.log(Level.FINE, "Missing {0} in {1}", new Object[]{attr, textFormatInfo});
        }
    }

    // True if the value is null or its text is at most 60000 characters long
    public static boolean checkTextLength(Object value){
        return value == null || value.toString().length() <= 60000;
    }
    
}
