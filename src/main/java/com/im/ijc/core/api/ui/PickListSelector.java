/*
 * Shows a modal NetBeans dialog in which the user either types a value for a field or picks one or
 * more entries from the field's pick list, and returns the chosen value. openSelector builds the
 * buttons and constructs the panel, and the constructor asks the pick list for all items
 * asynchronously. ValuesLoadedRunner finishes on the RP thread and resolves the initial value;
 * valuesLoaded then moves to the event thread, fills the list and only after that installs the
 * text-field listener. Typing re-filters the list through updateList, and selecting rows writes
 * their values back into the text field; the two ignore flags stop these two listeners from
 * triggering each other. setError shows the status and enables the approve button only while there
 * is no message, and openSelector maps the pressed button to a return value.
 */
package com.im.ijc.core.api.ui;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.support.DFDataConvertor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/**
 * The panel is created only by openSelector, which reads the list selection from it after the
 * dialog closes.
 */
public final class PickListSelector extends JPanel {

	private static final Logger LOG = Logger.getLogger(PickListSelector.class.getName());
	/**
	 * One shared worker thread for every selector; the pick-list completion listener runs here
	 * rather than on the thread that built the dialog.
	 */
	private static final RequestProcessor RP = new RequestProcessor("PickList values updater");
	/**
	 * Pattern argument {0} is the number of rows currently shown and {1} the total number of
	 * loaded items, as filled in by updateList.
	 */
	private static final MessageFormat COUNT_FORMAT = new MessageFormat(NbBundle.getMessage(PickListSelector.class, "LBL_CountFilteredItems"));

	/**
	 * Sentinel returned by openSelector when nothing was chosen; it is distinct from null, which
	 * means the user cleared the value.
	 */
	public static final String CANCELLED = PickListSelector.class.getName() + " dialog cancelled";
	private final DFFieldPickListCapability pickList;
	private final DFDataConvertor convertor;
	private final JButton approveButton;
	/**
	 * Loaded items with the filterActiveOrObsoleted step applied; null until valuesLoaded runs, so
	 * updateList must not run earlier, and the document listener that calls it is installed only
	 * after this is set.
	 */
	private ImmutableList<DFFieldPickListCapability.Item> pickListValues;

	/**
	 * Set while the selection listener writes into valueTF, so the document listener does not
	 * re-filter the list down to the text just written and lose the selection.
	 */
	private boolean ignoreFilterDocChanges;
	/**
	 * Set while updateList rebuilds the list from typed text, so the selection listener does not
	 * overwrite the text the user is typing.
	 */
	private boolean ignoreListChanges;

	/**
	 * The field must expose a pick list, otherwise construction fails with a NullPointerException
	 * from the precondition.
	 */
	private PickListSelector(DFField field, final JButton approveButton, Object valueToSelect) {
		this.pickList = DFFieldPickListCapability.getPickListIfUsed(field);
		Preconditions.checkNotNull(pickList, "Field must have pick list capability");
		this.convertor = field.getConvertor();
		this.approveButton = approveButton;
		initComponents();
		allValuesList.setCellRenderer(new PickListRenderer());
		//add keyboard navigation to list
		InputMap im = valueTF.getInputMap();
		ActionMap am = valueTF.getActionMap();
		addKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		addKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		addKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pageDown");
		addKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageUp");
		addKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "end");
		addKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");

		allValuesList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Ignores intermediate drag events and selection changes made by updateList
				// itself.
				if (e.getValueIsAdjusting() || ignoreListChanges) {
					return;
				}
				// Clearing the error re-enables approve; each check below disables it again by
				// setting a message.
				setError(null);
				List<Object> selectedValues = allValuesList.getSelectedValuesList();
				if (selectedValues.isEmpty()) {
					return;
				}
				// A single Item is validated by its underlying value, and a typed new value (a
				// String row) is validated as it stands.
				if (selectedValues.size() == 1) {
					//single value selected - validate it..
					Object val = selectedValues.get(0);
					if (val instanceof DFFieldPickListCapability.Item) {
						val = ((DFFieldPickListCapability.Item) val).getValue();
					}
					if (!PickListSelector.this.convertor.checkDataAcceptance(val, null)) {
						setError(NbBundle.getMessage(PickListSelector.class, "MSG_InvalidValueSelected"));
						return;
					}
				} else {
					//multiple values selected
					if (!PickListSelector.this.pickList.isAddingNewValuesAllowed()) {
						setError(NbBundle.getMessage(PickListSelector.class, "MSG_CreatingNewValuesNotAllowed"));
						return;
					}
					if (!DFFields.isText(field)) {
						setError(NbBundle.getMessage(PickListSelector.class, "MSG_MultipleValuesSupport"));
						return;
					}
				}
				// For example, rows with values "A" and "B" give the text "A, B", which
				// openSelector later converts as one new value.
				String value = selectedValues.stream().map(v -> valueToString(v)).collect(Collectors.joining(", "));
				try {
					ignoreFilterDocChanges = true;
					valueTF.setText(value);
					valueTF.selectAll();
				} finally {
					ignoreFilterDocChanges = false;
				}
			}
		});
		// The loading message also disables approve until updateList runs for the first time.
		setError(NbBundle.getMessage(PickListSelector.class, "MSG_LoadingPickListValues"));
		ListenableFuture<ImmutableList<DFFieldPickListCapability.Item>> task = pickList.getAll();
		// The runner is attached to the future, so it runs on RP once loading completes or fails.
		task.addListener(new ValuesLoadedRunner(task, valueToSelect), RP);
	}

	/**
	 * Items give their value's string form, Strings are typed new values, and any other object
	 * becomes an empty string.
	 */
	private static String valueToString(Object value) {
		if (value instanceof DFFieldPickListCapability.Item) {
			return ((DFFieldPickListCapability.Item) value).getValue().toString();
		} else if (value instanceof String) {
			return (String) value;
		} else {
			return "";
		}
	}

	/**
	 * Binds the keystroke to a named action in the text field's maps; the name only links the two
	 * maps.
	 */
	private void addKey(InputMap im, ActionMap am, KeyStroke keyStroke, String key) {
		im.put(keyStroke, key);
		am.put(key, new MoveSelectionAction(keyStroke));
	}

	/**
	 * Looks up the list's own action for the same keystroke and runs it with the list as the event
	 * source, so the list's standard navigation moves the selection, and the selection listener
	 * then copies it into the text field.
	 */
	private final class MoveSelectionAction extends AbstractAction {

		private final KeyStroke keyStroke;

		private MoveSelectionAction(KeyStroke keyStroke) {
			this.keyStroke = keyStroke;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			ActionListener action = PickListSelector.this.allValuesList.getActionForKeyStroke(keyStroke);
			// A keystroke the list has no binding for does nothing.
			if (action != null) {
				ActionEvent ae2 = new ActionEvent(PickListSelector.this.allValuesList, ae.getID(), ae.getActionCommand());
				action.actionPerformed(ae2);
			}
		}

	}

	/**
	 * Items show their label together with their value; a String row is the typed new value and
	 * gets the new-value suffix appended.
	 */
	private static class PickListRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel comp = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof DFFieldPickListCapability.Item) {
				DFFieldPickListCapability.Item item = (DFFieldPickListCapability.Item) value;
				comp.setText(item.getLabelWithValue());
			} else if (value instanceof String) {
				String valueStr = (String) value;
				comp.setText(valueStr + NbBundle.getMessage(PickListSelector.class, "LBL_NewValue"));
			}
			return comp;
		}

	}

	/**
	 * A null message blanks the label to a single space and enables approve; any other message
	 * disables it, so the button always reflects the latest call.
	 */
	private void setError(String message) {
		statusLabel.setText(message == null ? " " : message);
		approveButton.setEnabled(message == null);
	}

	/**
	 * A failed or interrupted load is logged and treated as an empty list, so the dialog still
	 * opens with only typed input possible. The initial value is shown by label when an item
	 * matches it: an item with value 3 and label "Red" turns valueToSelect 3 into the text "Red",
	 * which updateList's findItem then matches by label.
	 */
	private class ValuesLoadedRunner implements Runnable {

		private final ListenableFuture<ImmutableList<DFFieldPickListCapability.Item>> task;
		private final Object valueToSelect;

		ValuesLoadedRunner(ListenableFuture<ImmutableList<DFFieldPickListCapability.Item>> task, Object valueToSelect) {
			this.task = task;
			this.valueToSelect = valueToSelect;
		}

		@Override
		public void run() {
			ImmutableList<DFFieldPickListCapability.Item> values = ImmutableList.of();
			try {
				values = task.get();
			} catch (InterruptedException | ExecutionException exc) {
				LOG.log(Level.INFO, "Error while loading pick list values", exc);
			}
			String labelValueToSelect = null;
			if (valueToSelect != null) {
				DFFieldPickListCapability.Item item = findItem(values, valueToSelect.toString());
				if (item != null) {
					labelValueToSelect = item.getLabel();
				} else {
					labelValueToSelect = valueToSelect.toString();
				}
			}
			valuesLoaded(values, labelValueToSelect);
		}
	}

	/**
	 * Re-posts itself to the event thread when it is called from RP, because all Swing state below
	 * must be touched there.
	 */
	void valuesLoaded(final ImmutableList<DFFieldPickListCapability.Item> values, final Object valueToSelect) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					valuesLoaded(values, valueToSelect);
				}
			});
			return;
		}
		pickListValues = DFFieldPickListCapability.filterActiveOrObsoleted(values, false);
		if (valueToSelect != null) {
			// Set before the document listener exists, so this text does not filter the list;
			// updateList(false) shows every item but selects the matching one.
			valueTF.setText(valueToSelect.toString());
		}
		updateList(false);
		// The listener is added only after the first fill, so pickListValues is always loaded when
		// typing triggers updateList.
		valueTF.getDocument().addDocumentListener(new DocumentAdapter() {
			@Override
			public void change(DocumentEvent e) {
				if (!ignoreFilterDocChanges) {
					try {
						ignoreListChanges = true;
						updateList(true);
					} finally {
						ignoreListChanges = false;
					}
				}
			}
		});
		// Enables the inputs that initComponents created disabled, then focuses the text field
		// with its text selected, so typing replaces it.
		valueTF.setEnabled(true);
		valueTF.selectAll();
		allValuesList.setEnabled(true);
		valueTF.requestFocusInWindow();

	}

	@SuppressWarnings("unchecked")
	private void updateList(boolean filterValues) {
		String valueFromTF = valueTF.getText();
		ImmutableList<DFFieldPickListCapability.Item> values = pickListValues;
		if (filterValues) {
			values = DFFieldPickListCapability.filter(pickListValues, valueFromTF);
		}
		//find which value should be selected
		Object itemToSelect = findItem(values, valueFromTF);
		DefaultListModel model = new DefaultListModel();
		if (pickList.isAddingNewValuesAllowed() && itemToSelect == null && valueFromTF.length() > 0) {
			//check new value is acceptable for field
			if (convertor.checkDataAcceptance(valueFromTF, null)) {
				model.addElement(valueFromTF);
				itemToSelect = valueFromTF;
			}
		}
		for (DFFieldPickListCapability.Item item : values) {
			model.addElement(item);
		}
		allValuesList.setModel(model);
		if (!model.isEmpty()) {
			// The second argument scrolls the list so the selected row is visible.
			allValuesList.setSelectedValue(itemToSelect == null ? model.get(0) : itemToSelect, true);
		}
		// With 20 items loaded and 5 passing the filter, the label is formatted from (5, 20).
		itemsCountLabel.setText(COUNT_FORMAT.format(new Object[]{values.size(), pickListValues.size()}));
		setError(allValuesList.getSelectedValue() == null ? NbBundle.getMessage(PickListSelector.class, "MSG_NoValueSelected") : null);
	}

	/**
	 * An exact match on the value's string form returns at once; otherwise the first label match
	 * wins. Searching "2" among item A (value "1", label "2") and item B (value "2") returns B,
	 * even though A's label matched first.
	 */
	private DFFieldPickListCapability.Item findItem(ImmutableList<DFFieldPickListCapability.Item> items, String value) {
		DFFieldPickListCapability.Item labelMatches = null;
		for (DFFieldPickListCapability.Item item : items) {
			if (item.getValue().toString().equals(value)) {
				return item;
			} else if (labelMatches == null && item.getLabel().equals(value)) {
				labelMatches = item;
			}
		}
		return labelMatches;
	}

	/**
	 * Runs dialog for picking up a value from the pick list.
	 *
	 * @param field
	 * @param valueToSelect value to be automatically selected after opening the
	 * dialog; may be null
	 * @param editOrInsert true for edit, false for insert; affects labels in
	 * dialog window
	 * @return selected value, the default value if it was chosen, null if the
	 * value was cleared or CANCELLED constant if dialog was closed without any
	 * selection
	 */
	public static Object openSelector(DFField field, Object valueToSelect, boolean editOrInsert) {
		// The approve label depends on edit or insert mode; the clear button is offered only for
		// fields that are not required, and the default button only when a non-null default
		// exists.
		String approveButtonLabel = NbBundle.getMessage(PickListSelector.class, editOrInsert ? "LBL_Save" : "LBL_OK");
		JButton approveButton = new JButton(approveButtonLabel);
		JButton defaultValueButton = new JButton(NbBundle.getMessage(PickListSelector.class, "LBL_SetToDefault"));
		JButton clearValueButton = new JButton(NbBundle.getMessage(PickListSelector.class, "LBL_ClearValue"));
		List buttons = new ArrayList();
		buttons.add(approveButton);
		if (field.getRequired() == DFField.Required.FALSE) {
			buttons.add(clearValueButton);
		}
		if (field.getDefaultValue() != null && !field.getDefaultValue().isNull()) {
			buttons.add(defaultValueButton);
			defaultValueButton.setToolTipText(NbBundle.getMessage(PickListSelector.class, "HINT_DefaultValue", field.getDefaultValue().toString()));
		}
		buttons.add(DialogDescriptor.CANCEL_OPTION);
		String title = NbBundle.getMessage(PickListSelector.class, editOrInsert ? "Title_EditValuePickList" : "Title_InsertValuePickList", field.getName());
		PickListSelector selector = new PickListSelector(field, approveButton, valueToSelect);
		// The dialog is modal, and notify blocks until it closes and returns the option that was
		// pressed.
		DialogDescriptor dd = new DialogDescriptor(selector, title, true, buttons.toArray(), DialogDescriptor.OK_OPTION, DialogDescriptor.BOTTOM_ALIGN, HelpCtx.DEFAULT_HELP, null);
		Object ret = DialogDisplayer.getDefault().notify(dd);
		// An empty selection counts as cancelled; several rows are joined and converted as one
		// text value; a single Item returns its stored value without conversion; a typed String is
		// converted. Any other row type falls through to CANCELLED.
		if (ret == approveButton) {
			List<Object> selectedValues = selector.allValuesList.getSelectedValuesList();
			if (selectedValues.isEmpty()) {
				return CANCELLED;
			} else if (selectedValues.size() != 1) {
				@SuppressWarnings("unchecked")
				String value = selectedValues.stream().map(v -> valueToString(v)).collect(Collectors.joining(", "));
				return convertStringValue(field, value);
			} else {
				Object selectedValue = selectedValues.get(0);
				if (selectedValue instanceof DFFieldPickListCapability.Item) {
					DFFieldPickListCapability.Item item = (DFFieldPickListCapability.Item) selectedValue;
					return item.getValue();
				} else if (selectedValue instanceof String) {
					return convertStringValue(field, (String) selectedValue);
				}
			}
		} else if (ret == defaultValueButton) {
			// Returns the converted default value, not its raw form.
			return field.getDefaultValue().getConvertedValue();
		} else if (ret == clearValueButton) {
			return null;
		}
		return CANCELLED;
	}

	/**
	 * Converts typed or joined text into the field's data type with the field's own convertor.
	 */
	private static Object convertStringValue(DFField field, String value) {
		return field.getConvertor().convert(value, null);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	private void initComponents() {

		// The text field and list start disabled and are enabled by valuesLoaded once the items
		// arrive; the status label is drawn in red because it carries errors.
		typeValueLabel = new JLabel();
		valueTF = new JTextField();
		selectFromListLabel = new JLabel();
		itemsCountLabel = new JLabel();
		allValuesSP = new JScrollPane();
		allValuesList = new JList<>();
		statusLabel = new JLabel();

		typeValueLabel.setLabelFor(valueTF);
		org.openide.awt.Mnemonics.setLocalizedText(typeValueLabel, NbBundle.getMessage(PickListSelector.class, "PickListSelector.typeValueLabel.text")); // NOI18N

		valueTF.setEnabled(false);

		selectFromListLabel.setLabelFor(allValuesList);
		org.openide.awt.Mnemonics.setLocalizedText(selectFromListLabel, NbBundle.getMessage(PickListSelector.class, "PickListSelector.selectFromListLabel.text")); // NOI18N

		org.openide.awt.Mnemonics.setLocalizedText(itemsCountLabel, NbBundle.getMessage(PickListSelector.class, "PickListSelector.itemsCountLabel.text")); // NOI18N

		allValuesList.setEnabled(false);
		allValuesList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				allValuesListMouseClicked(evt);
			}
		});
		allValuesSP.setViewportView(allValuesList);

		statusLabel.setForeground(new Color(255, 0, 0));
		org.openide.awt.Mnemonics.setLocalizedText(statusLabel, NbBundle.getMessage(PickListSelector.class, "PickListSelector.statusLabel.text")); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(selectFromListLabel)
														.addComponent(typeValueLabel))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(allValuesSP, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
														.addComponent(valueTF)
														.addComponent(itemsCountLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
								.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(valueTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(typeValueLabel))
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup()
												.addGap(15, 15, 15)
												.addComponent(selectFromListLabel))
										.addGroup(layout.createSequentialGroup()
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(allValuesSP, GroupLayout.DEFAULT_SIZE, 176, Short.MAX_VALUE)))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(itemsCountLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(statusLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
								.addContainerGap())
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * A double click approves only while the button is enabled, that is, while the current
	 * selection has passed validation.
	 */
	private void allValuesListMouseClicked(MouseEvent evt) {//GEN-FIRST:event_allValuesListMouseClicked
		if (evt.getClickCount() == 2 && approveButton.isEnabled()) {
			approveButton.doClick();
		}
	}//GEN-LAST:event_allValuesListMouseClicked

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JList allValuesList;
	private JScrollPane allValuesSP;
	private JLabel itemsCountLabel;
	private JLabel selectFromListLabel;
	/**
	 * Shows the messages set by setError.
	 */
	private JLabel statusLabel;
	private JLabel typeValueLabel;
	/**
	 * Serves both as the filter input and as the place where selected values are written back.
	 */
	private JTextField valueTF;
	// End of variables declaration//GEN-END:variables
}
