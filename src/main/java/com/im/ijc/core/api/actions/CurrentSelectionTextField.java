/*
 * Shows the active vertex state's selection and size as read-only text. The user can click in,
 * type a selection such as "1-5,8" in 1-based row numbers, and press Enter to apply it. The
 * document accepts only digits, '-' and ',' when characters are typed one at a time. After each
 * edit the text is validated and turns red if invalid, and successful validation also rebuilds
 * selectionModel, which Enter turns into a SelectionDescription. Losing focus and pressing Escape
 * both hand back to init().
 */
package com.im.ijc.core.api.actions;

import com.im.commons.ui.UIUtilities;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.openide.util.NbBundle;

final class CurrentSelectionTextField extends VertexStateAwareComponent {

    /**
     * Width in columns; the maximum size is pinned to the preferred size so the toolbar does not
     * stretch the field.
     */
    private final static int VISIBLE_CHARS = 17;

    private final JTextField comp;

    /**
     * {@link ListSelectionModel} resulting from input inserted by the user in
     * the text field.
     */
    private ListSelectionModel selectionModel;

    CurrentSelectionTextField() {
        UIUtilities.checkEDT();
        this.comp = new JTextField();
        comp.setColumns(VISIBLE_CHARS);
        comp.setMaximumSize(comp.getPreferredSize());
        comp.setToolTipText(NbBundle.getMessage(CurrentSelectionTextField.class, "MSG_ClickToSetCurrentRow"));
        comp.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet attr)
                    throws BadLocationException {
                // Only single characters are filtered. Longer strings, such as a paste or the
                // setText of the display message, and empty strings are inserted unchecked.
                if (str.length() != 1 || 
                    Character.isDigit(str.charAt(0)) || 
                    str.charAt(0) == '-' || 
                    str.charAt(0) == ',' ) {
                    super.insertString(offs, str, attr);
                    // Validation here also refreshes selectionModel as a side effect, so it must
                    // run after the insert.
                    comp.setForeground(isCurrentSelectionTFInputOK() ? Color.BLACK : Color.RED);
                }
            }

            @Override
            public void remove(int offs, int len)
                    throws BadLocationException {
                super.remove(offs, len);
                comp.setForeground(isCurrentSelectionTFInputOK() ? Color.BLACK : Color.RED);
            }
        });
        comp.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                init();
            }
        });
        comp.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking switches to editing only when the field is read-only and a vertex state
                // is ready; the display message is cleared so typing starts empty.
                if (!comp.isEditable() && isVertexStateReady()) {
                    comp.setText("");
                    comp.setEditable(true);
                    comp.requestFocus();
                    comp.getCaret().setVisible(true);
                }
            }
        });

        comp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (isCurrentSelectionTFInputOK()) {
                        // Applies the model built by the validation just run; moving focus away
                        // then triggers focusLost, which calls init().
                        setSelection(SelectionDescription.create(selectionModel));
                        comp.transferFocusBackward();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    init();
                    comp.getCaret().setVisible(false);
                }
            }
        });
        init();
    }

    @Override
    Component getComponent() {
        return comp;
    }

    @Override
    void updateComponent(DFResultSet.VertexState vs,
            EventType eventType) {
        UIUtilities.checkEDT();
        SelectionDescription sd = vs == null ? null : vs.getSelection();
        // -1 marks a missing vertex state, and a missing selection shows the unknown-selection
        // message instead of the formatted one.
        int size = vs == null ? -1 : vs.getSize();
        String msg = sd == null ? NbBundle.getMessage(CurrentSelectionTextField.class, "MSG_UnknownSelection") : NbBundle.getMessage(CurrentSelectionTextField.class, "FMT_CurrentSelection", sd.toStringSimple(true), Integer.toString(size));
        comp.setText(msg);
        comp.repaint();
        // editing the field is not allowed until the user clicks into it
        comp.setEditable(false);
    }

    private boolean isCurrentSelectionTFInputOK() {
        try {
            if (comp.getText().trim().length() == 0) {
                return false;
            } else {
                /*
                 Create a selection model from the text field's values.
                 */
                ListSelectionModel sm = new DefaultListSelectionModel();
                sm.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                List<String[]> intervals = currentSelectionTFParsableValue();
                for (String[] tokens : intervals) {
                    // With no rows yet, the text is accepted unchecked and the method returns
                    // before selectionModel is assigned, so it keeps its earlier value.
                    int maxIndex = getVertexStateSize();

                    if (maxIndex < 1) {
                        return true; // no size yet, texfield content is not checked
                    }
                    // A lone "-" splits into an empty array and is rejected.
                    if (tokens.length == 0) {
                        return false;
                    }

                    int lower, higher;
                    // Example with 10 rows: "3-7" gives lower 2 and higher 6, both below 10, so
                    // interval 2..6 is selected. "7-3" fails because higher must exceed lower, and
                    // "11" fails because 10 is not below 10.
                    boolean result = (lower = Integer.parseInt(tokens[0].trim()) - 1) >= 0 && lower < maxIndex;    // "-1" TO HANDLE DISPLAYED ROW NUMBER THAT START FROM 1 NOT FROM 0

                    // Text like "1-2-3" splits into three tokens and is rejected.
                    if (tokens.length > 2) {
                        return false;
                    } else if (tokens.length > 1) {
                        higher = Integer.parseInt(tokens[1].trim()) - 1; // "-1" TO HANDLE DISPLAYED ROW NUMBER THAT START FROM 1 NOT FROM 0
                        result &= higher > lower && higher < maxIndex;
                    } else {
                        // -1 marks a single row, so the interval below collapses to lower..lower.
                        higher = -1;
                    }

                    if (result) {
                        sm.addSelectionInterval(lower, higher == -1 ? lower : higher);
                    } else {
                        return false;
                    }
                }
                // selectionModel is replaced only when every interval passed.
                selectionModel = sm;
                return true;
            }
        }
        catch (NumberFormatException numberFormatException) {
            // Unparsable tokens land here. For example, "-3" splits into "" and "3", and parsing
            // "" fails.
            return false;
        }
    }

    private List<String[]> currentSelectionTFParsableValue() {
        String text = comp.getText();
        String str;

        // Only the part before the first '/' is parsed.
        if (text.contains("/")) {
            str = (text.split("/")[0]).trim();
        }
        else {
            str = text.trim();
        }

        List<String[]> intervals = new ArrayList<String[]>();
        // StringTokenizer skips empty tokens, so "1,,3" yields two intervals, and "1-" splits to
        // just ["1"], a single row.
        StringTokenizer stringTokenizer = new StringTokenizer(str, ",");

        while (stringTokenizer.hasMoreTokens()) {
            String interval = stringTokenizer.nextToken();
            intervals.add(interval.contains("-") ? interval.split("-") : new String[]{interval});
        }
        return intervals;
    }

}
