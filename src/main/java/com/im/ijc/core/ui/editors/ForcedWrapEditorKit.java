/*
 * Builds the view tree for styled text in which a line breaks only at the text's own line breaks.
 * The factory turns the section into the shared aligned block from SingleLineEditorKit, each
 * paragraph into a SingleLineParagraphView, and every leaf into a label, icon or component view.
 * The block is made with left alignment and fillWidth true, so it spans the full width. Each
 * paragraph reports an X alignment taken from its own alignment attribute, and the enclosing box
 * uses that to place a line narrower than the block. Only the vertical alignment comes from the
 * constructor.
 */
package com.im.ijc.core.ui.editors;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit for text that breaks lines only where the text itself has line breaks: every
 * paragraph stays one line ({@link SingleLineParagraphView}) aligned by its paragraph alignment
 * attribute, and the text is placed vertically by the given alignment ({@link AlignedBoxView}).
 */
public class ForcedWrapEditorKit extends StyledEditorKit {

    /**
     * Vertical alignment handed to the aligned block; the horizontal one is fixed to left, because
     * the paragraphs place themselves.
     */
    private final int vAlign;
    private final ViewFactory factory = new ViewFactory() {
        @Override
        public View create(Element elem) {
            String kind = elem.getName();
            if (AbstractDocument.SectionElementName.equals(kind)) {
                // With fillWidth true the block has an unbounded maximum width, so the block's own
                // left alignment has no effect and the paragraph X alignment below decides where
                // each line sits.
                return SingleLineEditorKit.createAlignedBlock(elem, StyleConstants.ALIGN_LEFT, vAlign, true);
            }
            if (AbstractDocument.ParagraphElementName.equals(kind)) {
                return new SingleLineParagraphView(elem) {
                    @Override
                    public float getAlignment(int axis) {
                        if (axis != View.X_AXIS) {
                            return super.getAlignment(axis);
                        }
                        // Maps the paragraph alignment attribute to a Swing alignment fraction;
                        // for example centered text gives 0.5, so the middle of the line sits at
                        // the middle of the block. Justified, left and unset all fall to the
                        // default of 0.
                        switch (StyleConstants.getAlignment(getAttributes())) {
                            case StyleConstants.ALIGN_CENTER:
                                return 0.5f;
                            case StyleConstants.ALIGN_RIGHT:
                                return 1f;
                            default:
                                return 0f;
                        }
                    }
                };
            }
            return SingleLineEditorKit.createLeafView(elem);
        }
    };

    public ForcedWrapEditorKit(int vAlign) {
        this.vAlign = vAlign;
    }

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }
}
