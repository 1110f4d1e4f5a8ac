/* Stand-in for the absent structure query UI of the data framework (com.chemaxon.df.ui.query.structure): only the members the IJC core module calls. */
package com.chemaxon.df.ui.query.structure;

import chemaxon.sss.search.JChemSearchOptions;

import com.im.df.api.capabilities.JChemEntityCapability;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the named options of a structure search as "name:value" pairs separated by ";".
 */
public class ExactSearchParamsPanel extends JPanel {

    private final JChemEntityCapability entity;
    private final JTextField optionsField = new JTextField(40);

    public ExactSearchParamsPanel(JChemEntityCapability entity) {
        super(new BorderLayout(6, 6));
        this.entity = entity;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(new JLabel("Search options (name:value;...):"), BorderLayout.NORTH);
        add(optionsField, BorderLayout.CENTER);
    }

    /** Shows the named options of {@code options}. */
    public void initOptions(JChemSearchOptions options) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : options.getOptions().entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        optionsField.setText(sb.toString());
    }

    /** Puts the edited named options into {@code options}. */
    public void defineOptions(JChemSearchOptions options) {
        for (String pair : optionsField.getText().split(";")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                options.setOption(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            }
        }
    }
}
