/*
 * Runs a two-panel wizard that collects options for an R-group table built from the structure
 * field of the active widget, then builds the table off the event thread and opens the resulting
 * view. The schema and vertex state go into the wizard as properties, and phase1 reads the user's
 * choices back from wizard properties to configure an RGroupTableCreator. The creator is kept in a
 * field so that phase2, on the AWT thread, can fetch the new view and select and open it. The
 * toolbar button is visible only while the action is enabled.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.wizards.rgrouptable.RGroupTableCreator;
import com.im.ijc.core.wizards.rgrouptable.RGroupTableWizardIterator;
import com.im.ijc.core.wizards.rgrouptable.RGroupTableWizardPanel0;
import com.im.ijc.core.wizards.rgrouptable.RGroupTableWizardPanel1;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.awt.Actions;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Creates new {@link DFView} with processed R-group tables
 */
public class CreateRGroupTableAction extends AbstractRGroupDecompositionAction {

    private static final String TASK_NAME = NbBundle.getMessage(CreateRGroupTableAction.class, "MSG_CreateRGroupTableAction");

    /**
     * Shared by the two runner phases: assigned in phase1 and read in phase2; each new run
     * overwrites it.
     */
    private RGroupTableCreator rgtCreator;

    @SuppressWarnings("unchecked")
    @Override
    protected void performAction(Node[] nodes) {
        IJCWidget widget = findWidget(nodes);
        // Fails fast with NullPointerException when no widget or structure field is found, before
        // any wizard appears.
        Preconditions.checkNotNull(widget, "widget not found");
        DFField structureField = getStructureField(widget);
        Preconditions.checkNotNull(structureField, "structure field not found");

        // create new wizard
        List<WizardDescriptor.Panel<WizardDescriptor>> panels = ImmutableList.<WizardDescriptor.Panel<WizardDescriptor>>of(new RGroupTableWizardPanel0(), new RGroupTableWizardPanel1());
        setWizardProperties(panels);
        WizardDescriptor wd = new WizardDescriptor(new RGroupTableWizardIterator(panels));
        DFSchema schema = structureField.getEntity().getSchema();
        // The schema and vertex state are handed both to the wizard panels, as properties, and
        // later to the creator.
        DFResultSet.VertexState vertexState = widget.getVertexState(structureField);
        wd.putProperty("rGroupTableSchema", schema);
        wd.putProperty("rGroupTableVertexState", vertexState);
        wd.setTitle(NbBundle.getMessage(CreateRGroupTableAction.class, "CreateRGroupTableAction.wizard.title"));
        // Work starts only when the user finishes the wizard; cancelling or closing it changes
        // nothing.
        if (DialogDisplayer.getDefault().notify(wd) == WizardDescriptor.FINISH_OPTION) {
            UIBackgroundRunnerRO runner = new UIBackgroundRunnerRO(TASK_NAME, false) {

                @Override
                public void phase1InRequestProcessor() {
                    // Property keys must match the ones the panels store; a value of another type
                    // makes these casts throw ClassCastException inside the background phase.
                    rgtCreator = new RGroupTableCreator(vertexState, schema, (String) wd.getProperty("rGroupTableDataTreeName"),
                            (String) wd.getProperty("rGroupTableEntityName"), (String) wd.getProperty("rGroupTableDataTreeDescription"),
                            (List) wd.getProperty("rGroupTableAdditionalFields"));
                    rgtCreator.setIncludeAllRows((Boolean) wd.getProperty("rGroupTableAddAllRows"));
                    rgtCreator.setRgFormat((String) wd.getProperty("rGroupTableFormat"));
                    rgtCreator.setUseTextRenderersForRGroups((Boolean) wd.getProperty("rGroupTextRenderer"));
                    rgtCreator.setGenerateIDs((Boolean) wd.getProperty("rGroupGenerateIds"));
                    rgtCreator.create();
                }

                @Override
                public void phase2InAWT() {
                    DFView newView = rgtCreator.getNewView();
                    // A null view means nothing is selected in the projects or opened.
                    if (newView != null) {
                        IJCCoreUtils.selectInProjects(newView, true);
                        AbstractViewTopComponent.getViewRegistry().open(newView);
                    }
                }
            };
            runner.start();
        }
    }

    private void setWizardProperties(List<WizardDescriptor.Panel<WizardDescriptor>> panels) {
        // Every panel receives the same steps array reference, so filling it during the loop still
        // leaves each panel with all names. With two panels, the array is [name0, null] after i=0
        // and [name0, name1] at the end, for both.
        String[] steps = new String[panels.size()];
        for (int i = 0; i < panels.size(); i++) {
            Component c = panels.get(i).getComponent();
            steps[i] = c.getName();
            if (c instanceof JComponent) { // assume Swing components
                JComponent jc = (JComponent) c;
                // These client properties tell the wizard dialog which step is current and to show
                // the numbered step list beside the panel.
                jc.putClientProperty("WizardPanel_contentSelectedIndex", i);
                jc.putClientProperty("WizardPanel_contentData", steps);
                jc.putClientProperty("WizardPanel_autoWizardStyle", true);
                jc.putClientProperty("WizardPanel_contentDisplayed", true);
                jc.putClientProperty("WizardPanel_contentNumbered", true);
            }
        }
    }

    @Override
    public String getName() {
        // Removes the mnemonic marker, so a label such as "Cre&ate" is shown as "Create".
        return NbBundle.getMessage(CreateRGroupTableAction.class, "NAME_CreateRGroupTableAction").replace("&", "");
    }

    @Override
    protected String iconResource() {
        // Derives the icon from the class name, so CreateRGroupTableAction yields
        // CreateRGroupTable.png. A name with no "Action" after its first character is used whole.
        String name = this.getClass().getSimpleName();
        int actionSuffixIndex = name.lastIndexOf("Action");
        if (actionSuffixIndex > 0) {
            name = name.substring(0, actionSuffixIndex);
        }
        return "com/im/ijc/core/resources/actions/" + name + ".png";
    }

    @Override
    public Component getToolbarPresenter() {
        // One-element arrays let the anonymous button and listener reach each other, since each
        // must be referenced before the other is assigned.
        final JButton[] button = new JButton[1];
        final PropertyChangeListener[] pcl = new PropertyChangeListener[1];
        button[0] = new JButton() {

            @Override
            public void addNotify() {
                super.addNotify();
                // The listener is registered only while the button sits in a displayed hierarchy
                // and is dropped in removeNotify. This keeps the action from holding the button
                // after it leaves the toolbar; pcl[0] is set below, before the button is returned.
                CreateRGroupTableAction.this.addPropertyChangeListener(pcl[0]);
            }

            @Override
            public void removeNotify() {
                super.removeNotify();
                CreateRGroupTableAction.this.removePropertyChangeListener(pcl[0]);
            }
        };
        Actions.connect(button[0], new AbstractToolbarCookieAction.ToolBarAction(this));
        pcl[0] = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    CreateRGroupTableAction action = (CreateRGroupTableAction) evt.getSource();
                    // Assumes the event comes from this action class, which the listener
                    // registration on the action ensures.
                    button[0].setVisible(action.isEnabled());
                }
            }
        };
        // Sets the initial visibility, because no enabled event arrives until the button is added
        // and an actual change is fired.
        button[0].setVisible(isEnabled());
        return button[0];
    }
}
