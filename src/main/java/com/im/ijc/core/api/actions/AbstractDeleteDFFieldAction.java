/*
 * Deletes the fields that a subclass picks from the activated nodes, after a modal confirmation.
 * performAction first builds messages for the fields that depend on each chosen field and for the
 * lists built on them. It shows these in a confirm panel together with the remembered choice to
 * drop database artefacts. On confirmation it saves that choice and removes each still-valid field
 * in its own background runner. allFromTheSameSchema compares each field's schema with the first
 * field's schema.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.options.ConfirmationsSettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public abstract class AbstractDeleteDFFieldAction extends
		AbstractToolbarCookieAction {

	@Override
	protected int mode() {
		return 4;
	}

	private static String getMsg(String bundle, Object... params) {
		return NbBundle.getMessage(AbstractDeleteDFFieldAction.class, bundle,
				params);
	}

	@Override
	protected void performAction(Node[] activatedNodes) {
		List<DFField> fields = findFields(activatedNodes);
		List<String> cascadeDeleteInfo = new ArrayList<String>();
		MessageFormat msgCalcField = new MessageFormat(
				getMsg("FMT_DependencyFieldToField"));
		MessageFormat msgList = new MessageFormat(
				getMsg("FMT_DependencyFieldToList"));
		// Dependents are looked up one field at a time so that each message names the field that
		// causes it; a field with two dependents adds two lines.
		for (DFField f : fields) {
			Collection<? extends DFField> dependentFields = DFFields
					.findDependentFields(Collections.singleton(f));
			for (DFField depf : dependentFields) {
				cascadeDeleteInfo.add(msgCalcField.format(new Object[] {
						f.getName(), f.getEntity().getName(), depf.getName(),
						depf.getEntity().getName() }));
			}
		}

		// Lists are found for the whole selection at once; each message names the list's own field
		// and the list.
		List<DFList> dependentLists = DIFUtilities.findDependentLists(fields);
		for (DFList l : dependentLists) {
			cascadeDeleteInfo.add(msgList.format(new Object[] {
					l.getField().getName(), l.getName() }));
		}

		DeleteDFItemConfirmPanel panel = DeleteDFItemConfirmPanel
				.createFieldsConfirmPanel(fields, cascadeDeleteInfo,
						ConfirmationsSettings.getRemoveAlsoDBArtefacts());
		String title = getMsg("TITLE_deleteItem");
		final DialogDescriptor dd = new DialogDescriptor(panel, title);
		final JButton deleteButton = new JButton(getMsg("LBL_Delete"));
		dd.setOptions(new Object[] { deleteButton, DialogDescriptor.CANCEL_OPTION });
		dd.setMessageType(DialogDescriptor.QUESTION_MESSAGE);
		dd.setModal(true);
		Object result = DialogDisplayer.getDefault().notify(dd);
		// Any other result, such as Cancel or closing the dialog, deletes nothing and leaves the
		// stored artefact setting unchanged.
		if (result == deleteButton) {
			final boolean dbDelete = panel.isDeleteDbArtefacts();
			ConfirmationsSettings.setRemoveAlsoDBArtefacts(dbDelete);
			for (final DFField f : fields) {
				// Fields that are no longer valid when the dialog closes are skipped rather than
				// removed.
				if (!f.isValid())
					continue;
				String msg = getMsg("FMT_DeletingFieldWithName", f.getName());
				DFLockable lck = DIFUtilities.getLockable(f);
				// Each field gets its own runner built on that field's lockable, and the removal
				// runs in phase1InRequestProcessor with the chosen database-artefact flag.
				final UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(
						lck, msg, false) {

					@Override
					public void phase1InRequestProcessor() {
						f.getEntity().getFields()
								.remove(f, dbDelete, getEnvironment());
					}
				};
				runner.start();
			}
		}
	}

	@Override
	public String getName() {
		return getMsg("NAME_Delete_fields");
	}

	@Override
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

	@Override
	protected boolean asynchronous() {
		return false;
	}

	protected abstract List<DFField> findFields(Node[] activatedNodes);

	@Override
	protected String iconResource() {
		return "com/im/ijc/core/resources/actions/delete.png";
	}

	static boolean allFromTheSameSchema(List<DFField> fields) {
		// Zero or one field trivially share a schema; for [a, b, c], each field's schema is
		// compared with a's, and the first mismatch returns false.
		if (fields.size() <= 1) {
			return true;
		}
		DFSchema schema = DFSchemas.find(fields.get(0));
		for (DFField f : fields) {
			if (!schema.equals(DFSchemas.find(f))) {
				return false;
			}
		}
		return true;
	}
}
