/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.beans): a plain Swing component with only the members the IJC core module calls. */
package chemaxon.marvin.beans;

import chemaxon.struc.Molecule;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A structure editor: a text area holding the structure as text (e.g. SMILES or a molfile).
 * Each edit fires the property "mol". Converting between text and molecules needs the chemistry
 * engine.
 */
public class MSketchPane extends JPanel {

    private static final String NEEDS_ENGINE = "needs the chemistry engine (CDK hand-on)";

    private final JTextArea text = new JTextArea(12, 40);

    public MSketchPane() {
        super(new BorderLayout());
        add(new JScrollPane(text), BorderLayout.CENTER);
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
    }

    private void changed() {
        firePropertyChange("mol", null, text.getText());
    }

    /** Shows the molecule given as text. */
    public void setMol(String molText) {
        text.setText(molText == null ? "" : molText);
    }

    public void setMol(Molecule mol) {
        if (mol == null || mol.isEmpty()) {
            text.setText("");
            return;
        }
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    /** The edited molecule; an empty molecule when the editor is empty. */
    public Molecule getMol() {
        if (text.getText().trim().isEmpty()) {
            return new Molecule();
        }
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }
}
