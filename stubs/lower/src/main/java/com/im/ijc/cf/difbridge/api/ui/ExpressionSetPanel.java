/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api.ui): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api.ui;

import com.im.df.api.ddl.DFField;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;

import javax.swing.JButton;
import javax.swing.JPanel;

/** Edits the conditional formatting expressions of one field of a widget. */
public class ExpressionSetPanel extends JPanel {

    public ExpressionSetPanel(ConditionalFormattingWidget widget, JButton closeButton) {
        throw new UnsupportedOperationException("Editing conditional formatting needs the conditional formatting module's editor");
    }

    public void setData(CFClassifier classifier, DFField field, CFExpressionSetFieldBinding binding) {
        throw new UnsupportedOperationException("Editing conditional formatting needs the conditional formatting module's editor");
    }
}
