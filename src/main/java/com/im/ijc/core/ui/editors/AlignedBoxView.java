/*
 * Positions a box's children as one aligned block. After the standard BoxView layout, the major
 * axis gives every child the same offset, chosen from the largest child span and the vertical
 * alignment code. The minor axis lays children end to end from an offset chosen by the horizontal
 * StyleConstants alignment. An unknown code throws IllegalArgumentException during layout, not in
 * the constructor.
 */
package com.im.ijc.core.ui.editors;

import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

public class AlignedBoxView extends BoxView {
  private final int hAlign, vAlign; //Horizontal and vertical alignment

  public AlignedBoxView(Element elem, int axis, int hAlign, int vAlign) {
    super(elem, axis);
    this.hAlign = hAlign;
    this.vAlign = vAlign;
  }

  @Override
  protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    super.layoutMajorAxis(targetSpan, axis, offsets, spans);
    int textBlockHeight = 0;
    int offset = 0;

    for (int i = 0; i < spans.length; i++) {
      textBlockHeight = Math.max(textBlockHeight, spans[i]);
    }

    // vertical alignment codes: 1 (top), 0 (centered) and 3 (bottom)
    if (vAlign == 1) {
      offset = 0;
    }
    else if (vAlign == 0) {
      // Halves are truncated separately: a targetSpan of 101 and a largest span of 31 give 50 - 15
      // = 35.
      offset = targetSpan / 2 - textBlockHeight / 2;
    }
    else if (vAlign == 3) {
      offset = targetSpan - textBlockHeight;
    }
    else {
      throw new IllegalArgumentException("Wrong value for vertical alignment: " + vAlign);
    }

    for (int i = 0; i < offsets.length; i++) {
      offsets[i] = offset;
    }
  }

  @Override
  protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    super.layoutMinorAxis(targetSpan, axis, offsets, spans);
    int textBlockWidth = 0;
    int offset = 0;

    for (int i = 0; i < spans.length; i++) {
      textBlockWidth += spans[i];
    }

    if (hAlign == StyleConstants.ALIGN_LEFT || hAlign == StyleConstants.ALIGN_JUSTIFIED) {
      offset = 0;
    }
    else if (hAlign == StyleConstants.ALIGN_CENTER) {
      offset = targetSpan / 2 - textBlockWidth / 2;
    }
    else if (hAlign == StyleConstants.ALIGN_RIGHT) {
      // Spans 30 and 50 in a target of 200 give offset 120, so the children start at 120 and 150.
      offset = targetSpan - textBlockWidth;
    }
    else {
      throw new IllegalArgumentException("Wrong value for horizontal alignment: " + hAlign);
    }

    for (int i = 0; i < offsets.length; i++) {
      offsets[i] = offset;
      offset += spans[i];
    }
  }
}
