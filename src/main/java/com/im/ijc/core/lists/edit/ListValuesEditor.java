/*
 * Shows a modal dialog around ListEditPanel for creating or editing a list, and checks every value
 * against the chosen field's convertor before OK may close it. editListImpl is the shared core. It
 * returns a ListDataHolder when OK is accepted and null otherwise, and the public entry points
 * decide how to apply that result. For a DFList the changes are written by a UIBackgroundRunnerRW
 * under the list's lockable. For a TemporaryList they are applied directly on the calling thread.
 */
package com.im.ijc.core.lists.edit;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

public class ListValuesEditor {
	
	/**
	 * UNKNOWN makes the dialog show its type panel so the user can choose. After the dialog closes
	 * it is replaced by PERMANENT or TEMPORARY from the panel, so a returned holder never carries
	 * UNKNOWN.
	 */
	public enum ListType {
		PERMANENT,
		TEMPORARY,
		UNKNOWN
	}
	
	/**
	 * Result of a dialog closed with an accepted OK. Name, values and field are read from the
	 * panel after it closes, and valuesModified tells callers whether the values need storing.
	 */
	public static class ListDataHolder {
		private String name;
		private List values;
		private ListType type;
		private DFField field;
		private boolean valuesModified;
		
		private ListDataHolder(String name, List values, ListType type, DFField field, boolean valuesModified) {
			this.name = name;
			this.values = values;
			this.type = type;
			this.field = field;
			this.valuesModified = valuesModified;
		}

		public String getName() {
			return name;
		}

		public DFField getField() {
			return field;
		}

		public List getValues() {
			return values;
		}

		public ListType getType() {
			return type;
		}

		public boolean isValuesModified() {
			return valuesModified;
		}
	}
	
	/**
	 * Only PERMANENT looks up new-list options, so nto stays null for the other types or when no
	 * new-list type exists. A null field falls back to the entity's id field. Returns null on
	 * cancel, and creating the list is left to the caller.
	 */
	public static ListDataHolder openEditorForNewList(DFEntity entity, DFField field, ListType type) {
		DFNewTypeWellKnownOptions.NewList nto = null;
		if (type == ListType.PERMANENT) {
			DFNewType<DFList> nt = IJCCoreUtils.findNewListNT(entity);
			if (nt != null) {
				nto = (DFNewTypeWellKnownOptions.NewList) nt.getOptions();
			}
		}
		return editListImpl("", Collections.emptyList(), field == null ? entity.getIdField() : field, nto, type, "TITLE_CreateList");
	}

	/**
	 * Returns without showing a dialog when the entity has no new-list type. Both writes happen
	 * inside phase1InRequestProcessor with the runner's environment. Values are stored only if the
	 * panel reports them modified, and the name only if it changed.
	 */
	public static void editList(DFList list) {
		DFNewType<DFList> nt = IJCCoreUtils.findNewListNT(list.getEntity());
		if (nt == null) {
			return;
		}
		DFNewTypeWellKnownOptions.NewList nto = (DFNewTypeWellKnownOptions.NewList) nt.getOptions();
		final ListDataHolder ret = editListImpl(list.getName(), list.getValues(), list.getField(), nto, ListType.PERMANENT, "TITLE_EditList");
		if (ret != null) {
			String msg = NbBundle.getMessage(ListValuesEditor.class, "MSG_StoringListValues");
			UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(list), msg, false) {
				@Override
				public void phase1InRequestProcessor() {
					if (ret.isValuesModified()) {
						list.setValues(ret.getValues(), getEnvironment());
					}
					if (!list.getName().equals(ret.getName())) {
						list.setName(ret.getName(), getEnvironment());
					}
				}
			};
			runner.start();
		}
	}
	
	public static void editList(TemporaryList list) {
		// Temporary lists always use the entity's id field and no new-list options. Unlike the
		// DFList path, values are set back even when unchanged.
		ListDataHolder ret = editListImpl(list.getName(), list.getValues(), list.getEntity().getIdField(), null, ListType.TEMPORARY, "TITLE_EditList");
		if (ret != null) {
			list.setValues(ret.getValues());
			if (!list.getName().equals(ret.getName())) {
				list.setName(ret.getName());
			}
		}
	}

	/**
	 * Null entries are skipped. The scan stops at the first value the convertor rejects and
	 * returns it, so with ["a", "b", "c"] where "b" is rejected it returns "b" and never checks
	 * "c". Returns null when all are accepted or the list is empty.
	 */
	private static String checkListValidAndReturnFirstError(DFField field, List<String> values) {
		DFDataConvertor convertor = field.getConvertor();
		for (String x : values) {
			if (x == null || convertor.checkDataAcceptance(x, null)) {
			} else {
				return x;
			}
		}
		return null;
	}

	private static ListDataHolder editListImpl(String listName, List values, DFField field, DFNewTypeWellKnownOptions.NewList nto, ListType type, String dialogTitleKey) {
		JButton approveButton = new JButton(NbBundle.getMessage(ListValuesEditor.class, "LBL_Ok"));
		JButton cancelButton  = new JButton(NbBundle.getMessage(ListValuesEditor.class, "LBL_Cancel"));
		final ListEditPanel panel = new ListEditPanel(approveButton, listName, field);
		panel.setTypePanelVisible(false);
		panel.setValues(values);
		panel.setNTO(nto);		
		// The type panel is visible only when the caller left the list type open.
		panel.setTypePanelVisible(type == ListType.UNKNOWN);

		DialogDescriptor dd = new DialogDescriptor(
				panel, 
				NbBundle.getMessage(ListValuesEditor.class, dialogTitleKey), 
				true, 
				new Object[] {approveButton, cancelButton}, 
				approveButton, 
				DialogDescriptor.DEFAULT_ALIGN, 
				null, 
				null, 
				false
		);
		dd.setModal(true);

		// With no closing options, the buttons do not close the dialog on their own. The listener
		// below closes it, which lets a rejected OK keep the dialog open.
		dd.setClosingOptions(new Object[0]); //Closing of dialog is prohibited

		final Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);

		// One-element array so the anonymous listener can hand the pressed button back to this
		// method.
		final JButton result[] = new JButton[1];
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				result[0] = (JButton) e.getSource();
				if (result[0] == approveButton) {
					// Values are checked against the panel's current field, which may differ from
					// the field passed in.
					String wrongValue = checkListValidAndReturnFirstError(panel.getField(), panel.getValues());
					if (wrongValue != null) { //Some value is not matching to field type
						panel.showIncorrectValue(wrongValue);
						Toolkit.getDefaultToolkit().beep();
						// Resetting the result means that if the window is later closed some other
						// way, it is not mistaken for an accepted OK.
						result[0] = null;
						return;
					}
				}
				// Hiding the modal dialog releases the blocked setVisible(true) call below.
				dialog.setVisible(false);
				dialog.dispose();
			}
		};
		approveButton.addActionListener(listener);
		cancelButton.addActionListener(listener);

		// Execution continues only after the listener hides the dialog or the window is closed.
		dialog.setVisible(true); //Not returns until the dialog is closed by OK/Cancel
		if (type == ListType.UNKNOWN) {
			type = panel.isPermList() ? ListType.PERMANENT : ListType.TEMPORARY;
		}
		//result[0] is null when the dialog was closed without pressing OK/Cancel
		return result[0] != approveButton ? null : new ListDataHolder(panel.getListName(), panel.getValues(), type, panel.getField(), panel.isValuesModified());
	}

}
