/*
 * Builds read-only forms on a GridBagLayout, one grid row per component. A field takes one row,
 * with its label in column 0 and the field in column 1. A scrolling part takes two rows: its
 * label, then the view spanning both columns. Subclasses call the add methods from field
 * initializers, so the order of declaration is the order on screen.
 */
package com.im.ijc.core.nodes;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Read-only form shared by the database object customizers: labelled text fields, then labelled
 * scrolling parts (an SQL text, a table of columns) below them, in the order they are added.
 */
abstract class ReadOnlyInfoPanel extends JPanel {

    /**
     * Next free grid row; each add method places its components here and then advances it.
     */
    private int row;

    ReadOnlyInfoPanel() {
        super(new GridBagLayout());
    }

    JTextField addField(String label) {
        JTextField field = new JTextField(25);
        field.setEditable(false);
        add(new JLabel(label), constraints(0, 1, 0, 0));
        add(field, constraints(1, 1, 1, 0));
        row++;
        return field;
    }

    JTextArea addTextArea(String label) {
        JTextArea area = new JTextArea(5, 25);
        area.setEditable(false);
        area.setLineWrap(true);
        // Half a table's vertical weight, so when both are present, tables get twice as much extra
        // height as the text area.
        addScrolling(label, area, 0.5);
        return area;
    }

    JTable addTable(String label) {
        JTable table = new JTable();
        addScrolling(label, table, 1);
        return table;
    }

    private void addScrolling(String label, JComponent view, double weighty) {
        add(new JLabel(label), constraints(0, 2, 0, 0));
        row++;
        add(new JScrollPane(view), constraints(0, 2, 1, weighty));
        row++;
    }

    private GridBagConstraints constraints(int x, int width, double weightx, double weighty) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = row;
        c.gridwidth = width;
        c.weightx = weightx;
        c.weighty = weighty;
        // Only parts with vertical weight stretch both ways; labels and fields fill horizontally
        // only.
        c.fill = weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(3, 6, 3, 6);
        return c;
    }
}
