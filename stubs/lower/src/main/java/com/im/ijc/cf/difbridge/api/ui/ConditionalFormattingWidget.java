/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api.ui): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api.ui;

import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;

/** A widget that can colour its values by conditional formatting. */
public interface ConditionalFormattingWidget {

    boolean isCFEnabled();

    CFClassifier getClassifier();

    /** The formatting bound to the widget's field, or null. */
    CFExpressionSetFieldBinding getConditionalFormatting();

    /** Binds the formatting to its field of the widget; one without expressions removes the field's formatting. */
    void setConditionalFormatting(CFExpressionSetFieldBinding binding);
}
