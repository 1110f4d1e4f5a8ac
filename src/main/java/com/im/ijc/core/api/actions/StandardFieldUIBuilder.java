/*
 * Builds a Swing form that shows or edits one value per field, and reads the entered values back
 * as converted objects keyed by field id. Each buildField or buildEmpty call appends one row to a
 * GridBagLayout panel: a label, an editor, and optional checkbox columns. The rows share one
 * constraints object, whose gridy moves down a row after each build. A structure field gets no
 * row; it gets a Marvin sketch or view pane that getComponent places beside the scrolled form.
 * Editors re-validate on every change and call updateInsertButton, which enables the insert button
 * or shows an error. Set the button and message label before building, because validation already
 * runs during build.
 */
package com.im.ijc.core.api.actions;

import chemaxon.formats.MolExporter;
import chemaxon.marvin.beans.MSketchPane;
import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.Molecule;

import com.chemaxon.df.ui.util.SlowJChemInstancesProvider;
import com.chemaxon.ijc.data.convertors.DataConvertorOptions;
import com.im.commons.ui.beans.DocumentAdapter;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.friend.commons.DFStructureFormatUtil;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.ReferencedContentProvider;
import com.im.df.util.ui.DateFormatProvider;
import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.ui.basic.BasicDatePickerUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import org.openide.util.NbBundle;

/**
 * One instance collects rows in call order, and the shared constraints decide where the next row
 * lands.
 */
class StandardFieldUIBuilder {
	/**
	 * Holds every field row; the right border is padded by the look-and-feel scroll bar width.
	 */
	private final JPanel panel;
	/**
	 * Null until a structure field is built: a sketch pane when editable, a view pane otherwise. A
	 * second structure field replaces the first.
	 */
	private JComponent molpanel;
	private String structureFieldID;
	/**
	 * Defaults to false and changes only when the field's entity has a JChem capability.
	 */
	private boolean allowEmptyStructure;
	
	/**
	 * Acts as a shared layout cursor. Every row build leaves gridx at 0 and gridy one row further
	 * down.
	 */
	private final GridBagConstraints constraints;
	/**
	 * Insertion order fixes the order of getValues and of the validity scan. Building the same
	 * field again replaces its builder, but the earlier row stays on the panel.
	 */
	private final Map<DFField,FieldLabelValueBuilder> builders;
	
	/**
	 * ERROR makes isValid false and gives the editor a red border; NONE restores the original
	 * border.
	 */
	public enum ValidationState {NONE,WARN,ERROR};
	
	/**
	 * build adds the row, getValue gives the text that getValues converts, and isValid is polled
	 * by updateInsertButton.
	 */
	private static interface FieldLabelValueBuilder {
		void build();
		DFField getField();
		String getValue();
		Object[] getExtras();
		boolean isValid();
	}
	
	/**
	 * Read by addLabel while a row is built, so a change only affects rows built afterwards.
	 */
	private boolean showIcons = true;
    private JButton insertButton;
	private JLabel messageLabel;
	/**
	 * Chosen in buildField, then used both for the trial export in updateInsertButton and for the
	 * real export in getValues.
	 */
	private String structureFormat;
	
	private static final Logger LOG = Logger.getLogger(StandardFieldUIBuilder.class.getName());
	
	StandardFieldUIBuilder() {
		panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, (Integer) UIManager.get("ScrollBar.width")));
		panel.setLayout(new GridBagLayout());
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 3, 0, 3);
		builders = new LinkedHashMap<DFField,FieldLabelValueBuilder>();
	}
	
	/**
	 * Only binary rows have a file button; other or unknown fields are ignored. The listener
	 * attaches only after build has created the button.
	 */
	public void setActionListener(DFField field, ActionListener actionListener) {
		FieldLabelValueBuilder b = builders.get(field);
		if (b instanceof BinaryFieldLabelValueBuilder) {
			((BinaryFieldLabelValueBuilder)b).setActionListener(actionListener);
		}
	}
	
	/**
	 * Among the builders, only the binary one implements ReferencedContentProvider, so only binary
	 * fields take the provider.
	 */
	public void setReferencedContentProvider(DFField field, ReferencedContentProvider contentProvider) {
		FieldLabelValueBuilder b = builders.get(field);
		if (b instanceof ReferencedContentProvider) {
			((ReferencedContentProvider)b).setContentProvider(contentProvider);
		}
	}
	
	/**
	 * Binary rows always use a text field, so the cast holds. Setting the text fires the document
	 * listener, which re-validates the row.
	 */
	public void setFieldComponentTextValue(DFField field, String value) {
		FieldLabelValueBuilder b = builders.get(field);
		if (b instanceof BinaryFieldLabelValueBuilder) {
			((TextProviderComponent)((BinaryFieldLabelValueBuilder)b).comp).setValue(value);
		}
	}
	
	/**
	 * Capabilities are tested in a fixed order: structure, then date, then binary, and anything
	 * else becomes a text row. A structure field is kept outside builders, so fieldCount excludes
	 * it.
	 */
	public void buildField(DFField field, Object value, Class[] extras, boolean editable) {
		// A DefaultValue is unwrapped, so the editors only ever see the converted value.
		if (value instanceof DefaultValue) {
			value = ((DefaultValue)value).getConvertedValue();
		}
		FieldLabelValueBuilder builder = null;
		if (DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null) {
			JChemEntityCapability jch = DIFUtilities.findCapability(field.getEntity(), JChemEntityCapability.class);
			if (jch != null) {
				allowEmptyStructure = jch.isEmptyStructuresAllowed();
			}
			
			if (editable) {
				MSketchPane msketch = (MSketchPane) SlowJChemInstancesProvider.getMSketcherProvider().getNew();
				// A MarvinStructure passes its native molecule; any other value passes its
				// toString text as molecule source.
				if (value != null) {
					if (value instanceof MarvinStructure) {
						msketch.setMol(((MarvinStructure)value).getNative());
					} else {
						msketch.setMol(value.toString());
					}
				}
				// Every sketch property change re-runs the checks, so an empty or unexportable
				// drawing disables insert at once.
				msketch.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						updateInsertButton();
					}
				});
				molpanel = msketch;
			} else {
				MViewPane mview = (MViewPane) SlowJChemInstancesProvider.getMViewPaneProvider().getNew();
				if (value != null) {
					if (value instanceof MarvinStructure) {
						mview.setM(0, new Molecule[] {((MarvinStructure)value).getNative()});
					} else {
						mview.setM(0, value.toString());
					}
				}
				molpanel = mview;
				// A view pane never triggers the structure checks, so this call only evaluates the
				// field rows built so far.
				updateInsertButton();
			}
			structureFieldID = field.getId();
            // The incoming input format is only known for a MarvinStructure; otherwise null is
            // passed to the format lookup.
            String currentFormat = null;
            if (value instanceof MarvinStructure) {
                currentFormat = ((MarvinStructure)value).getNative().getInputFormat();
			} 
            structureFormat = DFStructureFormatUtil.getStructureFormat(field, currentFormat);
		} else if (DIFUtilities.findCapability(field, DFFieldDateCapability.class) != null) {
			builder = new DateFieldLabelValueBuilder(field, value, extras, editable);
		} else if (DIFUtilities.findCapability(field, DFFieldBinaryCapability.class) != null) {
			builder = new BinaryFieldLabelValueBuilder(field, value, extras, editable);
		} else {
			builder = new StandardFieldLabelValueBuilder(field, value, extras, editable);
		}
		
		// build runs before put, so the validation inside build scans builders without this new
		// entry.
		if (builder!= null) {
		    builder.build();
		    builders.put(field, builder);
		}
	}
	
	public void buildField(DFField field, Object value, boolean editable) {
		buildField(field, value, null, editable);
	}
	
	/**
	 * Gives a label and extras but no editor; its getValue is null, so getValues leaves it out.
	 */
	public void buildEmpty(DFField field, Class[] extras, boolean editable) {
		FieldLabelValueBuilder builder = new EmptyFieldLabelValueBuilder(field, extras, editable);
		builder.build();
		builders.put(field, builder);
	}
	
	public void buildHeading(String labelTitle, String valueTitle) {
		buildHeading(new String[] {labelTitle,valueTitle});
	}
	
	/**
	 * The first two entries go over the label and value columns, and any further ones over the
	 * extras columns. At least two entries are required.
	 */
	private void buildHeading(String[] headings) {
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		JLabel fieldHeading = new JLabel(headings[0]);
		Font fieldfont = fieldHeading.getFont();
		fieldHeading.setFont(fieldfont.deriveFont(Font.BOLD));
		panel.add(fieldHeading, constraints);
		constraints.gridx++;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel valueHeading = new JLabel(headings[1]);
		valueHeading.setHorizontalAlignment(JLabel.CENTER);
		Font valuefont = valueHeading.getFont();
		valueHeading.setFont(valuefont.deriveFont(Font.BOLD));
		panel.add(valueHeading, constraints);
		// fill is reset so extra headings keep their preferred width instead of stretching.
		constraints.fill = GridBagConstraints.NONE;
		if (headings.length > 2) {
			for (int i = 2; i < headings.length; i++) {
				constraints.gridx++;
				JLabel heading = new JLabel(headings[i]);
				Font font = heading.getFont();
				heading.setFont(font.deriveFont(Font.BOLD));
				panel.add(heading, constraints);
			}
		}
		constraints.gridx = 0;
		constraints.gridy++;
	}

	/**
	 * Each call wraps the same panel in a new scroll pane, and Swing moves a component to its
	 * newest parent. The structure pane takes the CENTER and the form sits EAST at its preferred
	 * width.
	 */
	public JComponent getComponent() {
		JScrollPane jsp = new JScrollPane(panel,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		if (molpanel == null) {
			return jsp;
		} else {
			JPanel p = new JPanel();
			p.setLayout(new BorderLayout());
			p.add(molpanel, BorderLayout.CENTER);
			p.add(jsp, BorderLayout.EAST);
			return p;
		}
	}
	
	public void setInsertButton(JButton insertButton) {
		this.insertButton = insertButton;
	}
	
	public void setMessageLabel(JLabel messageLabel) {
		this.messageLabel = messageLabel;
	}
	
	/**
	 * Three checks run in order, and the first failure shows its message. They are: an empty
	 * sketch when empty structures are not allowed, a structure that fails to export to
	 * structureFormat, and the first invalid builder in build order.
	 */
	void updateInsertButton() {
		boolean valid = true;
		if ((!allowEmptyStructure) && (molpanel instanceof MSketchPane)) {
			if (((MSketchPane)molpanel).getMol().isEmpty()) {
				valid = false;
				displayError("MSG_Molecule_structure_is_empty");
			}
		}
		
		if (valid && (molpanel instanceof MSketchPane)) {
			Molecule mol = ((MSketchPane)molpanel).getMol();
			try {
				// The exported text is thrown away; only whether the export throws matters.
				MolExporter.exportToFormat(mol, structureFormat);
				valid = true;
			} catch (IOException e) {
				LOG.log(Level.INFO, e.getMessage(), e);
				valid = false;
				displayError("StandardFieldUIBuilder.msg.convertError", structureFormat, e.getMessage());
			}
		}
		
		if (valid) {
			for (FieldLabelValueBuilder fieldLabelValueBuilder: builders.values()) {
				if (!fieldLabelValueBuilder.isValid()) {
					valid = false;
					displayError("MSG_Field_is_not_valid", fieldLabelValueBuilder.getField().getName());
					break;
				}
			}
		}

		// A valid state blanks the message to a single space; an invalid one leaves the error text
		// shown.
		if (valid && (messageLabel != null)) {
			messageLabel.setText(" ");
		}
		// Without a button, validation still shows messages but enables nothing.
		if (insertButton != null) {
			insertButton.setEnabled(valid);
		}
	}

	/**
	 * The bundle key is resolved with params as message arguments. With no label set, nothing is
	 * shown.
	 */
	private void displayError(String nbBundleMsg, Object...params) {
		if (messageLabel != null) {
			String message = NbBundle.getMessage(StandardFieldUIBuilder.class, nbBundleMsg, params);
			messageLabel.setForeground(Color.RED);
			messageLabel.setText(message);
		}
	}

	public int fieldCount() {
		return builders.size();
	}
	
	/**
	 * Builds the whole map on each call. It returns null when the field has no value, an empty
	 * value, or a failed conversion.
	 */
	public Object getValue(DFField field) {
		return getValues().get(field.getId());
	}
	
	/**
	 * The structure is exported to structureFormat and wrapped without further conversion; if the
	 * export fails, the error is logged and the key is left out. Rows with null or empty text are
	 * skipped, and conversion failures are logged and omitted.
	 */
	public Map<String,Object> getValues() {
		LinkedHashMap<String,Object> map = new LinkedHashMap<String, Object>(builders.size());
		if (structureFieldID != null) {
			Molecule mol = null;
			if (molpanel instanceof MSketchPane) {
				mol = ((MSketchPane)molpanel).getMol();
			} else if (molpanel instanceof MViewPane) {
				mol = ((MViewPane)molpanel).getM(0);
			}
			if (mol != null) {
				try {
					String textMol = MolExporter.exportToFormat(mol, structureFormat);
					map.put(structureFieldID, new MarvinStructure(textMol, false));
				} catch (IOException ioe) {
					LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
				}
			}
		}
		for (FieldLabelValueBuilder builder: builders.values()) {
			DFField field = builder.getField();
			String str = builder.getValue();
			if ((str != null) && str.length() > 0) {
				try {
					// binary fields pass the builder so the convertor can resolve referenced content
					Object options = null;
					if (builder instanceof BinaryFieldLabelValueBuilder) {
						options = builder;
					}
					Object value = field.getConvertor().convert(str, options);
					map.put(field.getId(),value);
				} catch (IllegalArgumentException iae) {
					LOG.log(Level.WARNING,"Failed to convert value for field: field="+
							field.getName() + " value="+str, iae);
				}
			}
		}
		return map;
	}
	
	/**
	 * The field must have been built by buildField or buildEmpty, since structure fields have no
	 * builder. The result is null when the row has no extras.
	 */
	public Object[] getExtras(DFField field) {
		FieldLabelValueBuilder builder = builders.get(field);
		return builder.getExtras();
	}
	
	public boolean hasErrors() {
		return false;
	}
	
	public boolean hasWarnings() {
		return false;
	}
	
	/**
	 * An inner class, so every row writes straight into the outer panel and constraints.
	 */
	private abstract class FieldLabelValueBuilderSupport implements FieldLabelValueBuilder {
		/**
		 * Captured when the class loads and restored whenever a row returns to NONE.
		 */
		static final Border ORIG_BORDER = 
			UIManager.getBorder("TextField.border");
		DFField field;
		Object value;
		Class[] extras;
		boolean editable;
		/**
		 * Has the same length as extras; slots stay null for types without a component.
		 */
		private final JComponent[] extrasComponents;
		
		private FieldLabelValueBuilderSupport(DFField field, Object value, Class[] extras, boolean editable) {
			this.field = field;
			this.value = value;
			this.extras = extras;
			this.editable = editable;
			if (extras != null) {
				extrasComponents = new JComponent[extras.length];
			} else {
				extrasComponents = new JComponent[0];
			}
		}
		
		public DFField getField() {
			return field;
		}
		
		/**
		 * Resets gridx to 0, so each row starts in the label column whatever the previous row left
		 * behind.
		 */
		protected void addLabel(DFField f, JPanel p) {
			JLabel l = new JLabel(f.getName());
			if (showIcons) {
				l.setHorizontalTextPosition(SwingConstants.LEFT);
				l.setIcon(new ImageIcon(CommonImageUtilities.findIcon(f)));
			}
			constraints.gridx = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			panel.add(l, constraints);
		}
		
		/**
		 * gridx moves for every entry, even when no component is made, so the columns stay aligned
		 * with the headings. Only Boolean.class gets a checkbox.
		 */
		protected void addExtras() {
			if ((extras != null) && (extras.length>0)) {
				for (int i = 0; i < extras.length; i++) {
					constraints.gridx++;
					constraints.anchor = GridBagConstraints.CENTER;
					JComponent comp = null;
					if (extras[i] == Boolean.class) {
						comp = new JCheckBox();
					}
					if (comp != null) {
						panel.add(comp, constraints);
						extrasComponents[i] = comp;
					}
				}
			}
		}
		
		/**
		 * Extras {Boolean.class, String.class} give [checkbox state, null]; with no extras the
		 * result is null.
		 */
		public Object[] getExtras() {
			Object[] vals = null;
			if ((extrasComponents != null) && (extrasComponents.length > 0)) {
				vals = new Object[extrasComponents.length];
				for (int i = 0; i < extrasComponents.length; i++) {
					JComponent comp = extrasComponents[i];
					if (comp == null) {
						vals[i] = null;
					} else if (comp instanceof JCheckBox) {
						vals[i] = ((JCheckBox)comp).isSelected();
					}
				}
			}
			return vals;
		}
		public boolean isValid() {
			return true;
		}
	}
	
	private final class EmptyFieldLabelValueBuilder extends FieldLabelValueBuilderSupport {
		private EmptyFieldLabelValueBuilder(DFField field, Class[] extras, boolean editable) {
			super(field, null, extras, editable);
		}

		/**
		 * gridx is moved past the empty value column before the extras are placed.
		 */
		public void build() {
			addLabel(getField(), panel);
			constraints.gridx++;
			addExtras();
			constraints.gridx = 0;
			constraints.gridy++;
		}

		public String getValue() {
			return null;
		}
	}
	
	private class StandardFieldLabelValueBuilder extends FieldLabelValueBuilderSupport {
		protected TextProviderComponent comp;
		/**
		 * Changes only in validate, and isValid reads it.
		 */
		private ValidationState validationState = ValidationState.NONE;

		private StandardFieldLabelValueBuilder(DFField field, Object value, Class[] extras, boolean editable) {
			super(field, value, extras, editable);
		}
		
		public void build() {
			addLabel(getField(), panel);
			// A pick list is used only when editable; read-only rows show a plain text field.
			DFFieldPickListCapability pickList = DFFieldPickListCapability.getPickListIfUsed(getField());
			if (editable && (pickList != null)) {
				buildPickListSelector(pickList);
			} else {
				buildTextField();
			}
			addExtras();
			
			// Runs once at build time, so a required empty field starts red and insert starts
			// disabled.
			validate();
			constraints.gridx = 0;
			constraints.gridy++;
		}
		
		void buildPickListSelector(DFFieldPickListCapability pickList) {
			PickListInsertRowSelector selector = new PickListInsertRowSelector(pickList.getField());
			if (value != null) {
				selector.setValue(value.toString());
			}
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel.add(selector, constraints);
			selector.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// The selector fires other property changes too; only "value" triggers
					// re-validation.
					if ("value".equals(evt.getPropertyName())) {
						validate();
					}
				}
			});
			comp = selector;
		}
		
		public void buildTextField() {
			TextFieldTextProviderComponent jtf = new TextFieldTextProviderComponent();
			jtf.setColumns(12);
			if (value != null) {
				jtf.setText(value.toString());
			}
			jtf.setEditable(editable);
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel.add(jtf, constraints);
			// Every insert or removal in the document re-runs validation.
			jtf.getDocument().addDocumentListener(new DocumentAdapter() {
				public void change(DocumentEvent e) {
					StandardFieldLabelValueBuilder.this.validate();
				}
			});
			
			comp = jtf;
		}
		
		public String getValue() {
			// Returns empty text before an editor exists, so validate and getValues treat the row
			// as empty.
			return (comp != null) ? comp.getValue() : "";
		}
		
		/**
		 * An empty value is an ERROR only for required fields. A non-empty value must pass the
		 * convertor's acceptance check, with the decimal flag for integer fields switched off.
		 */
		private ValidationState validate() {
			validationState = ValidationState.NONE;
			String val = getValue();
			DFField f = getField();
			String errMsg = null;
			if (val.length() == 0) {
				if (field.getRequired() == DFField.Required.TRUE) {
					validationState = ValidationState.ERROR;
					errMsg = NbBundle.getMessage(StandardFieldUIBuilder.class,
							"TTIP_valueReq");
				}
			} else {
				DFDataConvertor convertor = f.getConvertor();
				Object options = convertor.createOptions();
				DataConvertorOptions.setDecimalAcceptedForInt(options, false);
				boolean convertable = convertor.checkDataAcceptance(val, options);
				if (!convertable) {
					validationState = ValidationState.ERROR;
					errMsg = NbBundle.getMessage(StandardFieldUIBuilder.class,
							"TTIP_invalidValue");
				}
			}
			
			// The border and tooltip are updated first, then the form-wide check, so the button
			// reflects this row's new state right away.
			mark(validationState, errMsg);
			updateInsertButton();
			return validationState;
		}
		
		public boolean isValid() {
			return (validationState != ValidationState.ERROR);
		}
		
		private void mark(ValidationState state, String message) {
			if (comp instanceof JComponent) {
				JComponent jc = (JComponent) comp;
				// A null message clears the tooltip when the row is valid again.
				jc.setToolTipText(message);
				switch (state) {
				case NONE:
					jc.setBorder(ORIG_BORDER);
					break;
				case WARN:
					jc.setBorder(BorderFactory.createLineBorder(Color.YELLOW));
					break;
				case ERROR:
					jc.setBorder(BorderFactory.createLineBorder(Color.RED));
					break;
				}
			}
		}
	}
	
	/**
	 * value is replaced with each Date from the picker, and getValue turns it back into text for
	 * validation and conversion.
	 */
	private final class DateFieldLabelValueBuilder extends FieldLabelValueBuilderSupport {
		private DatePicker datePicker;
		private FieldDatePickerUI datePickerUI;
		private ValidationState validationState = ValidationState.NONE;
		
		private DateFieldLabelValueBuilder(DFField field, Object value, Class[] extras, boolean editable) {
			super(field, value, extras, editable);
		}

		public void build() {
			addLabel(field, panel);
			DateFormat format = DateFormatProvider.getDateFormat(field);
			datePicker = new DatePicker((Date)value, format);
			datePicker.setFieldEditable(editable);
			// Date-time fields keep the time part; plain date fields do not.
			datePicker.setKeepTime(DFFields.isDateTime(field));
			
			// The subclass is installed so mark can reach the picker's formatted text field and
			// set its border.
			datePickerUI = new FieldDatePickerUI();
			datePickerUI.installUI(datePicker);
			
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel.add(datePicker, constraints);
			datePicker.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if ("date".equals(evt.getPropertyName())) {
						Date date = (Date)evt.getNewValue();
						// value is stored before validate runs, because validate reads it through
						// getValue.
						value = date;
						validate();
					}
				}
			});
			validate();
			constraints.gridx = 0;
			constraints.gridy++;
		}

		public String getValue() {
			return DFFieldsUtils.getValueAsText(value, field);
		}
		
		public boolean isValid() {
			return (validationState != ValidationState.ERROR);
		}
		
		/**
		 * Same rules as the text row, except no decimal option is set on the convertor options.
		 */
		private void validate() {
			validationState = ValidationState.NONE;
			String val = getValue();
			String errMsg = null;
			if ((val == null) || (val.isEmpty())) {
				if (field.getRequired() == DFField.Required.TRUE) {
					validationState = ValidationState.ERROR;
					errMsg = NbBundle.getMessage(StandardFieldUIBuilder.class,
							"TTIP_valueReq");
				}
			} else {
				DFDataConvertor convertor = getField().getConvertor();
				Object options = convertor.createOptions();
				boolean convertable = convertor.checkDataAcceptance(val, options);
				if (!convertable) {
					validationState = ValidationState.ERROR;
					errMsg = NbBundle.getMessage(StandardFieldUIBuilder.class,
							"TTIP_invalidValue");
				}
			}
			
			mark(validationState, errMsg);
			updateInsertButton();
		}
		
		/**
		 * The tooltip goes on the picker, but the border goes on its inner text field.
		 */
		private void mark(ValidationState state, String message) {
			datePicker.setToolTipText(message);
			JFormattedTextField f = datePickerUI.getField();
			switch (state) {
			case NONE:
				f.setBorder(ORIG_BORDER);
				break;
			case WARN:
				f.setBorder(BorderFactory.createLineBorder(Color.YELLOW));
				break;
			case ERROR:
				f.setBorder(BorderFactory.createLineBorder(Color.RED));
				break;
			}
		}
		
		/**
		 * Exposes the formatted text field that BasicDatePickerUI keeps in its field member.
		 */
		private class FieldDatePickerUI extends BasicDatePickerUI {
			public JFormattedTextField getField() {
				return field;
			}
		}
	}

	/**
	 * Reuses the parent's text field and its validating document listener, and adds a file button.
	 * Unlike the parent's build, it does not validate at build time, so the row starts unmarked.
	 */
	private final class BinaryFieldLabelValueBuilder extends StandardFieldLabelValueBuilder implements ReferencedContentProvider {
		private JButton selectFile;
		private ReferencedContentProvider contentProvider  = null;

		private BinaryFieldLabelValueBuilder(DFField field, Object value, Class[] extras, boolean editable) {
			super(field, value, extras, editable);
		}

		/**
		 * Listeners are added, not replaced, so two calls register two listeners.
		 */
		private void setActionListener(ActionListener actionListener) {
			if (selectFile != null) {
				selectFile.addActionListener(actionListener);
			}
		}

		public void setContentProvider(ReferencedContentProvider contentProvider) {
			this.contentProvider = contentProvider;
		}
		
		@Override
		public void build() {
			addLabel(field, panel);

			buildTextField();
			selectFile = new JButton(NbBundle.getMessage(StandardFieldUIBuilder.class, "LBL_fileChooser"));
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel.add(selectFile, constraints);
			addExtras();

			constraints.gridx = 0;
			constraints.gridy++;
		}
		
		public Object getReferencedContent(String ref) {
			// Returns null when no provider has been set; otherwise the lookup is handed to the
			// provider.
			return (contentProvider == null) ? null : contentProvider.getReferencedContent(ref);
		}
	}
	
	/**
	 * Gives text fields and pick-list selectors one way to read and write their text.
	 */
	static interface TextProviderComponent {
		String getValue();
		void setValue(String value);
	}
	
	public boolean isShowIcons() {
		return showIcons;
	}
	
	public void setShowIcons(boolean showIcons) {
		this.showIcons = showIcons;
	}
	
	/**
	 * A text field that exposes its text through TextProviderComponent, so
	 * setFieldComponentTextValue and getValue can treat it like the pick-list selector.
	 */
	private static final class TextFieldTextProviderComponent
			extends JTextField
			implements TextProviderComponent {

		public String getValue() {
			return this.getText();
		}

		public void setValue(String val) {
			this.setText(val);
		}
	}
}
