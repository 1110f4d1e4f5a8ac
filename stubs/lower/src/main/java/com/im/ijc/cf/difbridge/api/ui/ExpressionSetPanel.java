/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api.ui): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api.ui;

import com.im.df.api.ddl.DFField;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.CFExpressionSetFieldBinding;
import java.awt.BorderLayout;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits the conditional formatting expressions of one field of a widget, one a line (see
 * {@link CFExpressionSetFieldBinding}); every valid edit applies to the widget at once, an invalid line is reported.
 */
public class ExpressionSetPanel extends JPanel {

    private final ConditionalFormattingWidget widget;
    private final JTextArea expressions = new JTextArea(8, 40);
    private final JLabel status = new JLabel(" ");
    private DFField field;

    public ExpressionSetPanel(ConditionalFormattingWidget widget, JButton closeButton) {
        super(new BorderLayout(0, 6));
        this.widget = widget;
        add(new JLabel("<html>One expression a line: =, &lt; or &gt;, a value and a colour, e.g. <tt>&gt; 5 #ff8080</tt></html>"),
                BorderLayout.NORTH);
        add(new JScrollPane(expressions), BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        expressions.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                apply();
            }

            public void removeUpdate(DocumentEvent e) {
                apply();
            }

            public void changedUpdate(DocumentEvent e) {
                apply();
            }
        });
    }

    public void setData(CFClassifier classifier, DFField field, CFExpressionSetFieldBinding binding) {
        this.field = null;
        expressions.setText(binding == null ? "" : String.join("\n", binding.getExpressions()));
        this.field = field;
    }

    private void apply() {
        if (field == null) {
            return;
        }
        try {
            widget.setConditionalFormatting(CFExpressionSetFieldBinding.of(field, Arrays.asList(expressions.getText().split("\n"))));
            status.setText(" ");
        } catch (IllegalArgumentException ex) {
            status.setText(ex.getMessage());
        }
    }
}
