/*
 * Builds views for text that never wraps, and supplies the two helpers that the other editor kits
 * in this package share. The factory gives the section an aligned block with fillWidth false, so
 * the block is no wider than its paragraphs and the constructor's horizontal alignment places it.
 * Each paragraph gets a SingleLineParagraphView, and each leaf gets the view chosen by
 * createLeafView. createAlignedBlock puts all paragraphs in one inner BoxView, so the outer
 * aligned view only ever has that single child to position.
 */
package com.im.ijc.core.ui.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit for text rendered without wrapping: every paragraph stays one line
 * ({@link SingleLineParagraphView}), and the text block is placed in the available area by the
 * given horizontal ({@link StyleConstants} alignment) and vertical alignment ({@link AlignedBoxView}).
 */
public class SingleLineEditorKit extends StyledEditorKit {

    /**
     * StyleConstants alignment for the outer view; it places the whole block, not the individual
     * paragraphs.
     */
    private final int hAlign;
    private final int vAlign;
    private final ViewFactory factory = new ViewFactory() {
        @Override
        public View create(Element elem) {
            String kind = elem.getName();
            if (AbstractDocument.SectionElementName.equals(kind)) {
                // fillWidth false keeps the block at its paragraphs' width, so hAlign has room to
                // move it left, to the center or to the right.
                return createAlignedBlock(elem, hAlign, vAlign, false);
            }
            if (AbstractDocument.ParagraphElementName.equals(kind)) {
                return new SingleLineParagraphView(elem);
            }
            return createLeafView(elem);
        }
    };

    public SingleLineEditorKit(int hAlign, int vAlign) {
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }

    /**
     * View of the leaf elements: text, icons and components.
     */
    static View createLeafView(Element elem) {
        // Any name other than the icon and component names, including the content element, gets a
        // LabelView.
        String kind = elem.getName();
        if (StyleConstants.IconElementName.equals(kind)) {
            return new IconView(elem);
        }
        if (StyleConstants.ComponentElementName.equals(kind)) {
            return new ComponentView(elem);
        }
        return new LabelView(elem);
    }

    /**
     * View of the whole text: an {@link AlignedBoxView} holding one block with all the paragraphs,
     * so that the paragraphs are aligned together. The aligned view keeps that one child; changes
     * of the paragraphs are handled by the block.
     *
     * @param fillWidth if true the block takes the whole width (its paragraphs align themselves),
     *        otherwise it is as wide as its widest paragraph
     */
    static View createAlignedBlock(Element section, int hAlign, int vAlign, final boolean fillWidth) {
        return new AlignedBoxView(section, View.Y_AXIS, hAlign, vAlign) {
            @Override
            protected void loadChildren(ViewFactory f) {
                // The inner block is built on the same section element. As a CompositeView it
                // loads the paragraph views itself through the view factory once it gets a parent,
                // which is why the outer view does not create them.
                View block = new BoxView(getElement(), View.Y_AXIS) {
                    @Override
                    public float getMaximumSpan(int axis) {
                        // With fillWidth the maximum width is unbounded, so the outer Y box can
                        // stretch the block to the full width. Without it the block keeps the
                        // maximum that BoxView computes from its paragraphs.
                        return fillWidth && axis == View.X_AXIS ? Integer.MAX_VALUE : super.getMaximumSpan(axis);
                    }
                };
                // Replaces whatever the outer view held with the one block; the factory f is not
                // used here.
                replace(0, getViewCount(), new View[]{block});
            }

            // Returning false drops the element change at this level, so the outer view keeps its
            // single child. The event is still forwarded to the block, which rebuilds its own
            // paragraphs.
            @Override
            protected boolean updateChildren(DocumentEvent.ElementChange ec, DocumentEvent e, ViewFactory f) {
                // The paragraphs are children of the block, which updates them itself.
                return false;
            }

            @Override
            protected int getViewIndexAtPosition(int pos) {
                // Every position in the section maps to child 0, so offset-to-view lookups always
                // go through the block.
                return 0;
            }
        };
    }
}
