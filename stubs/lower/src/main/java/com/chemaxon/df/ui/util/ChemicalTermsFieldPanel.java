/* Stand-in for the absent UI helpers of the data framework (com.chemaxon.df.ui.util): only the members the IJC core module calls. */
package com.chemaxon.df.ui.util;

import com.im.df.api.capabilities.JChemEntityCapability;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An editor of a Chemical Terms expression. On each edit it fires "ctExpressionValidity" with
 * Boolean.TRUE while the expression is not blank.
 */
public class ChemicalTermsFieldPanel extends JPanel {

    public static final String PROP_VALIDITY = "ctExpressionValidity";

    private final int mode;
    private final JChemEntityCapability entity;
    private final JTextArea text = new JTextArea(6, 40);
    private boolean valid;

    /**
     * @param mode the kind of expression edited
     * @param entity the structure entity whose fields the expression may use, may be null
     */
    public ChemicalTermsFieldPanel(int mode, JChemEntityCapability entity) {
        super(new BorderLayout());
        this.mode = mode;
        this.entity = entity;
        text.setLineWrap(true);
        add(new JScrollPane(text), BorderLayout.CENTER);
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateValidity();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateValidity();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateValidity();
            }
        });
    }

    public void setExpression(String expression) {
        text.setText(expression == null ? "" : expression);
    }

    public String getExpression() {
        return text.getText().trim();
    }

    private void updateValidity() {
        boolean old = valid;
        valid = !text.getText().trim().isEmpty();
        firePropertyChange(PROP_VALIDITY, old, valid);
    }
}
