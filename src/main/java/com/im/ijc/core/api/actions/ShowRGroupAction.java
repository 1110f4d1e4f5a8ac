/*
 * Lets the user pick how the structure renderer of the active view shows R-groups: not at all,
 * only relevant ones, as a Markush reduction, or all. The choices appear as radio items, either in
 * a menu that is rebuilt each time it opens or in a popup below a toolbar button. Enablement
 * depends on finding a structure renderer. All bound fields must belong to one Markush JChem
 * entity, and a structure field must have a renderer with StructureRendererCapability. The action
 * listens to that renderer for showRGroups changes to stay current. Picking an item writes the
 * mode to the renderer and marks the owning form modified.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Preconditions;
import com.im.commons.Pair;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.awt.Actions;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;
import org.openide.windows.TopComponent;

public class ShowRGroupAction extends AbstractIJCWidgetCookieAction
                              implements Presenter.Menu {

    /**
     * Name of the property fired by setRGroupVisible when the mode tracked from the renderer
     * changes.
     */
    public static final String PROP_RGROUP_VISIBLE = "rGroupVisible"; // NOI18N

    /**
     * Display modes in menu order; each constant keeps the bundle key of its label.
     */
    public static enum ShowRGroup {
        NO("ShowRGroupAction.lbl.noRGroup"),
        RELEVANT("ShowRGroupAction.lbl.relevantRGroup"),
        MARKUSH_REDUCTION("ShowRGroupAction.lbl.markushReduction"),
        ALL("ShowRGroupAction.lbl.allRGroupAll");
        private String bundle;

        private ShowRGroup(String bundle) {
            this.bundle = bundle;
        }

        public String getLabel() {
            return NbBundle.getMessage(ShowRGroupAction.class, bundle);
        }

        /**
         * Builds one radio item for this mode, selected when it equals the renderer's current
         * mode.
         */
        private JMenuItem getMenuItem(final Pair<StructureRendererCapability, AbstractViewTopComponent> rendererAndItsForm) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(getLabel());
            boolean selected = equals(rendererAndItsForm.first.getShowRGroups());
            item.setSelected(selected);
            // Only unselected items get a listener, so choosing the mode already in use changes
            // nothing and does not mark the form modified.
            if (!selected) {
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        rendererAndItsForm.first.setShowRGroups(ShowRGroup.this);
                        // Marks the owning form modified so that it records the changed display
                        // mode.
                        rendererAndItsForm.second.markAsModified();
                    }
                });
            }
            return item;
        }
    }

    /**
     * Last mode read from the renderer during enablement checks; it is null until a check first
     * finds a renderer.
     */
    private ShowRGroup rGroupVisible;

    public ShowRGroupAction() {
    }

    @Override
    public JMenuItem getMenuPresenter() {
        // The menu listens to its own model so its items are rebuilt whenever it is opened.
        UpdatingMenu menu = new UpdatingMenu(this);
        menu.getModel().addChangeListener(menu);
        return menu;
    }

    @Override
    public Component getToolbarPresenter() {
        // One-element arrays act as mutable holders. They let the anonymous button and the
        // listener refer to each other, even though the listener is created after the button.
        final PropertyChangeListener pcl[] = new PropertyChangeListener[1];
        final JButton button[] = new JButton[1];
        button[0] = new JButton() {
            @Override
            public void addNotify() {
                super.addNotify();
                // The listener is attached only while the button is in a displayed hierarchy and
                // is detached on removal, so a removed button is not kept reachable by the action.
                // pcl[0] is already set by then, because addNotify runs only once the returned
                // button is added to a container.
                ShowRGroupAction.this.addPropertyChangeListener(pcl[0]);
            }

            @Override
            public void removeNotify() {
                super.removeNotify();
                ShowRGroupAction.this.removePropertyChangeListener(pcl[0]);
            }
        };
        
        Actions.connect(button[0], new AbstractToolbarCookieAction.ToolBarAction(this));

        pcl[0] = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // While the action is disabled the button is hidden, not just greyed out.
                if ("enabled".equals(evt.getPropertyName())) { // NOI18N
                    ShowRGroupAction action = (ShowRGroupAction) evt.getSource();
                    button[0].setVisible(action.isEnabled());
                }
            }
        };
        // set initial state
        button[0].setVisible(isEnabled());

        // add action listener to show popup menu
        button[0].addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A click opens the mode popup; performAction plays no part.
                showPopup(button[0]);
            }
        });

        return button[0];
    }

    /**
     * Left empty because choices are applied by the menu items built in ShowRGroup.getMenuItem.
     */
    @Override
    protected void performAction(Node[] activatedNodes) {
        // do nothing here
    }

    private void setRGroupVisible(ShowRGroup which) {
        // Fires only on a real change. For example, going from null to RELEVANT fires once, while
        // a repeated RELEVANT fires nothing.
        if (rGroupVisible != which) {
            ShowRGroup oldValue = rGroupVisible;
            this.rGroupVisible = which;
            firePropertyChange(PROP_RGROUP_VISIBLE, oldValue, rGroupVisible);
        }
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ShowRGroupAction.class, "NAME_ShowRGroups");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/ShowRGroups.png"; // NOI18N
    }

    @Override
    protected boolean isEventInteresting(PropertyChangeEvent evt) {
        // Enablement is re-evaluated only on changes of the renderer's showRGroups property.
        return "showRGroups".equals(evt.getPropertyName());
    }

    @Override
    protected void addListenerTo(IJCWidget widget, PropertyChangeListener selectionListener) {
        // Listeners go to the renderer, not the widget. When no renderer is found nothing is
        // registered, and removal looks the renderer up again the same way.
        StructureRendererCapability cap = findRendererForStructure(widget);
        if (cap != null) {
            cap.addPropertyChangeListener(selectionListener);
        }
    }

    @Override
    protected void removeListenerFrom(IJCWidget widget, PropertyChangeListener selectionListener) {
        StructureRendererCapability cap = findRendererForStructure(widget);
        if (cap != null) {
            cap.removePropertyChangeListener(selectionListener);
        }
    }

    @Override
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        // Besides the base checks, this needs a structure renderer; when one is found, its current
        // mode is copied into rGroupVisible.
        if (super.enableAccordingToCurrentSelection(widget)) {
            StructureRendererCapability cap = findRendererForStructure(widget);
            if (cap != null) {
                setRGroupVisible(cap.getShowRGroups());
            }
            return cap != null;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the widget cannot supply renderers, has no bound fields, has a first field
     * whose entity is not a Markush JChem entity, or has any bound field from another entity.
     */
    private static StructureRendererCapability findRendererForStructure(IJCWidget widget) {
        if (!(widget instanceof IJCWidget.RendererProvider)) {
            return null;
        }
        IJCWidget.RendererProvider rp = (IJCWidget.RendererProvider) widget;
        List<? extends DFField> fields = widget.getBoundFields();
        if (fields.isEmpty()) {
            return null;
        }
        DFEntity entity = fields.get(0).getEntity();
        if (!DFEntities.isMarkushJChemEntity(entity)) {
            return null;
        }
        for (DFField f : fields) {
            if (f.getEntity() != entity) {
                return null;
            }
        }

        // use the renderer of the first structure field
        for (DFField f : fields) {
            // Fields are scanned in order, and a structure field whose renderer lacks the
            // capability is skipped. The first structure field with a capable renderer therefore
            // wins.
            if (DIFUtilities.findCapability(f, DFFieldStructureCapability.class) != null) {
                Object renderer = rp.getRendererForField(f);
                if (renderer != null && renderer instanceof StructureRendererCapability) {
                    return (StructureRendererCapability) renderer;
                }
            }
        }

        return null;
    }

    @Override
    protected boolean enableWhenNotBound() {
        return true;
    }

    @Override
    protected boolean enableWhenNoResultSet() {
        return true;
    }

    /**
     * Shows a popup menu with the R-group display options below the button.
     *
     * @param button
     */
    private static void showPopup(JButton button) {
        JPopupMenu menu = new JPopupMenu();

        Pair<StructureRendererCapability, AbstractViewTopComponent> rendererAndForm =
                                            findStructureRendererAndForm();
        // Without a renderer, the menu holds a single item with the no-structure label and no
        // action.
        if (rendererAndForm != null) { // visualize results

            for (ShowRGroup showRGroup : ShowRGroup.values()) {
                menu.add(showRGroup.getMenuItem(rendererAndForm));
            }
        } else {
            menu.add(new JMenuItem(NbBundle.getMessage(ShowRGroupAction.class, "ShowRGroupAction.lbl.noStructure")));
        }
        // The offset (0, height) puts the menu's top left corner at the button's bottom left
        // corner.
        menu.show(button, 0, button.getHeight());
    }

    private static Pair<StructureRendererCapability, AbstractViewTopComponent> findStructureRendererAndForm() {
        // Reads the globally activated nodes, since the popup and menu are built outside
        // performAction and receive no nodes.
        Node[] activatedNodes = TopComponent.getRegistry().getActivatedNodes();
        IJCWidget widget = findWidget(activatedNodes);
        if (widget == null) {
            return null;
        }
        StructureRendererCapability renderer = findRendererForStructure(widget);
        if (renderer == null) {
            return null;
        }
        // checkNotNull throws NullPointerException when the widget has no form, and the cast
        // requires the form to be an AbstractViewTopComponent.
        return Pair.of(renderer, (AbstractViewTopComponent) Preconditions.checkNotNull(widget.getForm()));
    }

    /**
     * Menu presenter whose children are recreated from the current renderer each time it is
     * selected.
     */
    private static class UpdatingMenu extends JMenu implements ChangeListener {

        public UpdatingMenu(Action action) {
            super(action);
            // The disabled icon is derived from the action's icon, so the entry still shows an
            // image when the action is disabled.
            setDisabledIcon(ImageUtilities.createDisabledIcon(getIcon()));
            setMnemonic('H');
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // The button model also fires changes for other state, such as rollover. Rebuilding
            // only while selected keeps the items current at the moment the menu opens.
            if (getModel().isSelected()) {
                // Old items are removed first; otherwise every opening would append another set.
                removeAll();

                Pair<StructureRendererCapability, AbstractViewTopComponent> rendererAndForm =
                                                                                            findStructureRendererAndForm();

                if (rendererAndForm != null) { // visualize results

                    for (ShowRGroup showRGroup : ShowRGroup.values()) {
                        add(showRGroup.getMenuItem(rendererAndForm));
                    }
                } else {
                    add(new JMenuItem(NbBundle.getMessage(ShowRGroupAction.class, "ShowRGroupAction.lbl.noStructure")));
                }

            }
        }
    }
}
