/*
 * Builds views for styled text that wraps to the available width. The section becomes the shared
 * full-width aligned block from SingleLineEditorKit, using the constructor's vertical alignment.
 * Paragraphs become standard Swing ParagraphViews, which flow their content into rows and honour
 * each paragraph's alignment attributes. Text runs become LabelViews that report no minimum width,
 * so a long unbroken run does not force the paragraph to be at least as wide as that run. Icons,
 * components and other leaves keep their usual views.
 */
package com.im.ijc.core.ui.editors;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit for text wrapped to the available width. Lines break between words, and inside a word
 * that is wider than the line (formulas, sequences and other long strings without spaces), so that
 * no text is cut off. The text is placed vertically by the given alignment ({@link AlignedBoxView});
 * paragraphs keep their own horizontal alignment.
 */
public class FormulaWrapEditorKit extends StyledEditorKit {

    private final int vAlign;
    private final ViewFactory factory = new ViewFactory() {
        @Override
        public View create(Element elem) {
            String kind = elem.getName();
            if (AbstractDocument.SectionElementName.equals(kind)) {
                // fillWidth true gives every ParagraphView the whole width to wrap against,
                // instead of the width of its widest line.
                return SingleLineEditorKit.createAlignedBlock(elem, StyleConstants.ALIGN_LEFT, vAlign, true);
            }
            if (AbstractDocument.ParagraphElementName.equals(kind)) {
                return new ParagraphView(elem);
            }
            if (AbstractDocument.ContentElementName.equals(kind)) {
                return new LabelView(elem) {
                    @Override
                    public float getMinimumSpan(int axis) {
                        // No minimum width: a word may be broken when it does not fit the line.
                        return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
                    }
                };
            }
            // Icon and component elements, and any other element kinds, fall through to the shared
            // leaf views.
            return SingleLineEditorKit.createLeafView(elem);
        }
    };

    public FormulaWrapEditorKit(int vAlign) {
        this.vAlign = vAlign;
    }

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }
}
