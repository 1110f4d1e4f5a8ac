/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.beans): a plain Swing component with only the members the IJC core module calls; structures are read and written by CDK. */
package chemaxon.marvin.beans;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A structure editor: a text area holding the structure as text (SMILES, CXSMILES, molfile or
 * R-group query file). Each edit that reads as a structure makes it the editor's molecule and
 * fires the property "mol"; text that does not read is marked and leaves the molecule as it was.
 */
public class MSketchPane extends JPanel {

    private final JTextArea text = new JTextArea(12, 40);
    private Molecule mol = new Molecule();
    private boolean settingText;

    public MSketchPane() {
        super(new BorderLayout());
        text.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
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
        if (settingText) {
            return;
        }
        try {
            Molecule read = MolImporter.importMol(text.getText());
            text.setBackground(UIManager.getColor("TextArea.background"));
            text.setToolTipText(null);
            setMolecule(read);
        } catch (IOException ex) {
            text.setBackground(new Color(255, 220, 220));
            text.setToolTipText(ex.getMessage());
        }
    }

    private void setMolecule(Molecule m) {
        Molecule old = mol;
        mol = m;
        firePropertyChange("mol", old, m);
    }

    /** Shows the molecule given as text. */
    public void setMol(String molText) {
        settingText = true;
        text.setText(molText == null ? "" : molText);
        settingText = false;
        changed();
    }

    /** Shows the molecule as text: in its input format when that is (CX)SMILES, else as molfile. */
    public void setMol(Molecule m) {
        Molecule shown = m == null ? new Molecule() : m;
        String f = shown.getInputFormat();
        try {
            settingText = true;
            text.setText(shown.isEmpty() ? "" : MolExporter.exportToFormat(shown,
                    "smiles".equals(f) || "cxsmiles".equals(f) ? f : "mol"));
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } finally {
            settingText = false;
        }
        setMolecule(shown);
    }

    /** The edited molecule; an empty molecule when the editor is empty. */
    public Molecule getMol() {
        return mol;
    }
}
