/*
 * Form component for entering a pick-list field value. A disabled text field and a button both
 * open PickListSelector, and the chosen value is matched against the field's pick-list items so
 * that the text shows the matching item's label with its value. Changes are reported as a "value"
 * property change, while getValue and setValue expose the value as plain text.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.ui.PickListSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.util.NbBundle;

final class PickListInsertRowSelector extends JPanel implements StandardFieldUIBuilder.TextProviderComponent {

    public static final String PROP_VALUE = "value";
    private final DFField field;
    private final DFFieldPickListCapability pickList;
    private final JTextField textField;
    private final JButton button;

    /**
     * Holds either a raw value or, once a matching item was found, that
     * DFFieldPickListCapability.Item. It starts as an empty string.
     */
    private Object value = "";

    public PickListInsertRowSelector(final DFField field) {
        this.field = field;
        this.pickList = DFFieldPickListCapability.getPickListIfUsed(field);
        Preconditions.checkNotNull(pickList);

        setLayout(new BorderLayout());

        textField = new JTextField();
        // The field is disabled so it cannot be edited directly; values are set through the
        // selector.
        textField.setEnabled(false);
        textField.setColumns(16);
        textField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                openSelector();
            }
        });
        add(textField, BorderLayout.CENTER);

        button = new JButton(NbBundle.getMessage(PickListInsertRowSelector.class, "LBL_SelectFromPickList"));
        button.setEnabled(true);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                openSelector();
            }
        });
        add(button, BorderLayout.EAST);

    }

    private void openSelector() {
        // An Item is unwrapped so that the selector receives the raw value rather than the
        // wrapper.
        Object valueToSelect = value;
        if (value instanceof DFFieldPickListCapability.Item) {
            valueToSelect = ((DFFieldPickListCapability.Item) value).getValue();
        }
        Object newValue = PickListSelector.openSelector(field, valueToSelect, false);
        // The comparison with the CANCELLED marker is by identity, so a cancelled dialog leaves
        // the value untouched, while null is still taken as a new value.
        if (newValue != PickListSelector.CANCELLED) {
            setValueInternal(newValue);
        }
    }

    private void setValueInternal(Object newValue) {
        Object oldValue = value;

        if (!Objects.equal(newValue, value)) {

            value = newValue;
            String asText = "";

            if (value != null) {
                asText = value.toString();

                try {
                    // Waits on the pick list's result and replaces the raw value with the first
                    // item whose value equals it. For example, a raw 5 matching an item with value
                    // 5 becomes that item and shows its label-with-value text.
                    for (DFFieldPickListCapability.Item item : pickList.getAll().get()) {
                        if (item.getValue().equals(value)) {
                            value = item;
                            asText = item.getLabelWithValue();
                            break;
                        }
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // not critical, the plain value is shown instead of the pick list label
                }
            }

            textField.setText(asText);
            textField.setCaretPosition(0);
            firePropertyChange(PROP_VALUE, oldValue, value);

            // move the focus to the button and further so that focus-lost listeners are triggered
            button.requestFocusInWindow();
            button.transferFocus();
        }
    }

    @Override
    public String getValue() {
        // An Item reports the text of its value rather than its label, and null gives an empty
        // string.
        if (value instanceof DFFieldPickListCapability.Item) {
            return ((DFFieldPickListCapability.Item) value).getValue().toString();
        }
        return value != null ? value.toString() : "";
    }

    @Override
    public void setValue(String value) {
        // Outside text goes through the same matching, so it is shown with an item's label when an
        // item's value equals it.
        setValueInternal(value);
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // The null check is needed because Swing can call setBackground while the JPanel is being
        // constructed, before textField is assigned.
        if (textField != null) {
            textField.setBackground(bg);
            textField.setOpaque(true);
        }
    }

}
