package com.im.ijc.core.api.actions;

import com.im.commons.db.ddl.DBColInfo;
import com.im.df.api.ddl.DFEntity;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.nodes.promotefields.PromoteFieldsWizardPanel;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Promotes multiple selected columns to fields.
 */
public class PromoteMultipleColumnsAction extends CookieAction {

	@Override
	protected int mode() {
		return CookieAction.MODE_EXACTLY_ONE;
	}

	@Override
	protected Class<?>[] cookieClasses() {
		return new Class[] {EntityCookie.class};
	}
	
	/**
	 * Returns null here; subclasses override it to pass the columns the wizard should start with.
	 */
	protected Set<DBColInfo> getSelectedColumns(Node[] nodes) {
		return null;
	}
	
	@Override
	protected void performAction(Node[] nodes) {
		// Only the first node's EntityCookie is used; no dialog opens when it yields no entity.
		DFEntity entity = findEntity(nodes);
		if(entity != null) {
			openDialog(entity, getSelectedColumns(nodes));
		}
	}
	
	/**
	 * Builds a one-panel wizard for the entity, shows it and waits until the user closes it.
	 */
	private void openDialog(DFEntity entity, Set<DBColInfo> selected) {
		List<WizardDescriptor.Panel<WizardDescriptor>> panels = new ArrayList<WizardDescriptor.Panel<WizardDescriptor>>();
		PromoteFieldsWizardPanel pfPanel = new PromoteFieldsWizardPanel();
		panels.add(pfPanel);
		// Every panel gets this same array as its content data, so it is sized before the loop
		// fills in the names.
		String[] steps = new String[panels.size()];
		for (int i = 0; i < panels.size(); i++) {
			Component c = panels.get(i).getComponent();
			// Default step name to component name of panel. Mainly useful
			// for getting the name of the target chooser to appear in the
			// list of steps.
			steps[i] = c.getName();
			if (c instanceof JComponent) { // assume Swing components
				JComponent jc = (JComponent) c;
				// Sets step number of a component
				jc.putClientProperty("WizardPanel_contentSelectedIndex", i);
				// Sets steps names for a panel
				jc.putClientProperty("WizardPanel_contentData", steps);
				// Turn on subtitle creation on each step
				jc.putClientProperty("WizardPanel_autoWizardStyle", true);
				// Do not show the list of steps on the left side
				jc.putClientProperty("WizardPanel_contentDisplayed", false);
				// Turn on numbering of all steps
				jc.putClientProperty("WizardPanel_contentNumbered", true);
			}
		}
		WizardDescriptor.ArrayIterator<WizardDescriptor> wizIterator = new WizardDescriptor.ArrayIterator<WizardDescriptor>(panels);
		WizardDescriptor wiz = new WizardDescriptor(wizIterator);
		// The panel is configured after the descriptor exists so it can be handed that descriptor.
		pfPanel.setSelectedColumns(selected);
		pfPanel.setNewDFItem(entity);
		pfPanel.setWizardDescriptor(wiz);
		// {0} will be replaced by WizardDesriptor.Panel.getComponent().getName()
		wiz.setTitleFormat(new MessageFormat("{0}"));
		wiz.setTitle(NbBundle.getMessage(PromoteMultipleColumnsAction.class, "TITLE_PromoteMultiColumn"));
		wiz.setHelpCtx(new HelpCtx("editing_fields_promote"));
		Object result = DialogDisplayer.getDefault().notify(wiz);
		// The result is not acted on; Finish and Cancel both end the method the same way.
		if (result == WizardDescriptor.FINISH_OPTION) {
 			// nothing to do
		}
	}
	
	/**
	 * Returns the first node's entity, or null for an empty array or a node without EntityCookie.
	 */
	private static DFEntity findEntity(Node[] nodes) {
		if(nodes.length > 0) {
			EntityCookie cake = nodes[0].getLookup().lookup(EntityCookie.class);
			if(cake != null) {
				return cake.getItem();
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(PromoteMultipleColumnsAction.class, "NAME_PromoteMultiColumn");
	}

	@Override
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

	@Override
	protected boolean enable(Node[] activatedNodes) {
		// Besides the cookie mode check, an entity must be resolvable from the first node.
		return super.enable(activatedNodes) && findEntity(activatedNodes) != null;
	}
}
