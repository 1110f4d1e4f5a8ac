/*
 * Renames the single field selected in a widget. Enablement checks the widget's selection.
 * performAction shows an input dialog prefilled with the current name. On OK it sets the trimmed
 * new name in a background runner holding the field's lockable, ignoring blank or unchanged names.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;

import java.util.List;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * action that renames the selected DF field
 *
 */
@SuppressWarnings("serial")
public class RenameDFFieldAction extends AbstractFieldSelectionAwareAction {

	@SuppressWarnings("unchecked")
	@Override
	protected void performAction(final Node[] activatedNodes) {

		List<DFField> fields = findFields(activatedNodes);
		// Any field count other than one leaves the field unrenamed.
		if (fields.size() != 1) {
			return;
		}
		final DFField field = fields.get(0);
		NotifyDescriptor.InputLine nd = new NotifyDescriptor.InputLine(NbBundle.getMessage(
				RenameDFFieldAction.class, "LBL_newNameField"), NbBundle.getMessage(RenameDFFieldAction.class,
				"TITLE_renameTheField"));
		nd.setInputText(field.getName());
		if (DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.OK_OPTION) {
			// Input is trimmed first: a name of only spaces becomes empty and is dropped, and " A
			// " is compared as "A" with the current name.
			final String newName = nd.getInputText().trim();
			if (newName.length() > 0 && !newName.equals(field.getName())) {
				String msg = NbBundle.getMessage(RenameDFFieldAction.class, "NAME_renamingField");
				UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(
					DIFUtilities.getLockable(field), msg, false) {
					@Override
					public void phase1InRequestProcessor() {
						field.setName(newName, getEnvironment());
					}
				};
				runner.start();
			}
		}
	}

	@Override
	protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
		if (widget != null) {
			List<? extends DFField> fields = widget.getSelectedFields();
			if (fields.size() == 1) {
				DFField field = fields.get(0);				
				// The field must report its "name" property as editable, and its lockable must not
				// be locked forever.
				return field.isPropertyEditable("name") && !DIFUtilities.getLockable(field).isLockedForever();
			}
		}
		// A null widget, or any count of selected fields other than one, disables the action.
		return false;
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(RenameDFFieldAction.class, "NAME_renameField");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String iconResource() {
		return
		"com/im/ijc/core/resources/actions/FieldRename.gif";
	}


	@Override
	protected int mode() {
		return CookieAction.MODE_EXACTLY_ONE;
	}

	@Override
	protected Class[] cookieClasses() {
		// With MODE_EXACTLY_ONE, one node carrying either of these cookies activates the action.
		return new Class[] { FieldCookie.class, IJCWidgetCookie.class };
	}

	/**
	 * Renaming stays possible when no result set is present.
	 */
	@Override
	protected boolean enableWhenNoResultSet() {
		return true;
	}

}
