package com.im.ijc.core.ui.editors;

import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Lays all children out in one row at their preferred widths. It reports that row width as its
 * minimum, preferred and maximum span, so the line never wraps.
 */
public class SingleLineParagraphView extends BoxView {
  /**
   * -1 means not measured yet. calculateWidth fills it once, and every layoutMajorAxis call
   * overwrites it.
   */
  private long majorPreferred = -1L;

  public SingleLineParagraphView(Element elem) {
    super(elem, X_AXIS);
  }

  @Override
  protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    // The total is kept in a long, but each span and offset is still an int.
    long preferred = 0L;
    // we don't call super.layoutMajorAxis here because all our children are in
    // a single row so we use our own layout algorithm
    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View v = getView(i);
      spans[i] = (int) v.getPreferredSpan(axis);
      preferred += spans[i];
    }
    int offset = 0;
    for (int i = 0; i < n; i++) {
      offsets[i] = offset;
      offset += spans[i];
    }
    majorPreferred = preferred;
  }

  @Override
  public float getMinimumSpan(int axis) {
    // we're making this view scrollable so we don't need to wrap and
    // we can return the length of the line (no breaks allowed)
    calculateWidth();
    float marginSpan = (axis == X_AXIS) ? getLeftInset() + getRightInset()
            : (getTopInset() + getBottomInset());
    // Insets are added only on the major axis. The other axis defers to BoxView.
    if (axis == getAxis()) {
      return majorPreferred + marginSpan;
    }
    else {
      return super.getMinimumSpan(axis);
    }
  }

  @Override
  public float getMaximumSpan(int axis) {
    // we're making this view scrollable so we don't need to wrap and
    // we can return the length of the line (no breaks allowed)
    return getMinimumSpan(axis);
  }

  @Override
  public float getPreferredSpan(int axis) {
    // we're making this view scrollable so we don't need to wrap and
    // we can return the length of the line (no breaks allowed)
    return getMinimumSpan(axis);
  }

  private void calculateWidth() {
    // Once set, the cached width is reused until the next major-axis layout.
    if (majorPreferred >= 0) {
      return;
    }
    long preferred = 0L;
    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View v = getView(i);
      // Each width is truncated before it is added, as in layoutMajorAxis. For example, 30.7 and
      // 20.2 give 50.
      preferred += (int) v.getPreferredSpan(X_AXIS);
    }
    majorPreferred = preferred;
  }
}
