/* Stand-in for the absent forms and grid modules: the view window of a DFView, with grid widgets (one by default) of
   the data tree's root fields over the result set's rows and canvas widgets, in the four modes design / query / browse
   / code; its design changes are undoable. */
package com.im.ijc.stubs.upper.views;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.View;
import com.chemaxon.ijc.form.api.util.WidgetsCollection;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.DFUndoManager;
import com.im.df.impl.db.data.DataUndoManager;
import com.im.ijc.core.api.actions.BindFieldToWidgetAction;
import com.im.ijc.core.api.canvas.CanvasWidgetHandler;
import com.im.ijc.core.api.cookie.QueryCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.IJCWidgetTransferObject;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.DesignModeCookie;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.FormViewSingleWidgetPrintLayout;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.core.api.views.VisualWidgetHandle;
import com.im.ijc.core.api.views.WidgetContainer;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.scripting.api.ScriptHook;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.Toolbar;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.InstanceContent;

public final class GridViewTopComponent extends AbstractViewTopComponent {

    private static final ViewMode[] MODES = {ViewMode.DESIGN, ViewMode.QUERY, ViewMode.BROWSE, ViewMode.CODE};

    private final List<IJCWidget.DesignerHandle> widgets = new ArrayList<>();
    private final JPanel widgetsPanel = new JPanel(new GridLayout(0, 1));
    private final DesignModeCookie designModeCookie = new DesignModeCookie();
    private final DataUndoManager designUndoManager = new DataUndoManager();
    /** The design as last saved: a design change is an undoable edit from it to the new design. */
    private String design;
    private final FormContainer container = new FormContainer();
    private Component center;
    private IJCWidget.DesignerHandle focused;
    private FormViewSingleWidgetPrintLayout printLayout;

    GridViewTopComponent(DFView view, DFResultSet resultSet) {
        startUIInitialization(view, resultSet);
    }

    @Override
    public ViewMode[] getSupportedModes() {
        return MODES.clone();
    }

    @Override
    public List<? extends IJCWidget> getWidgets() {
        return Collections.unmodifiableList(new ArrayList<>(widgets));
    }

    @Override
    public void cancelEdit() {
        for (IJCWidget.DesignerHandle w : widgets) {
            if (w instanceof GridWidget) {
                ((GridWidget) w).stopEdit(false);
            }
        }
    }

    @Override
    public IJCWidget getFocusedWidget() {
        return focused != null && widgets.contains(focused) ? focused : (widgets.isEmpty() ? null : widgets.get(0));
    }

    void widgetFocused(IJCWidget.DesignerHandle w) {
        if (focused != w) {
            focused = w;
            updateActivatedNodes();
        }
    }

    @Override
    protected View loadView(String settings) throws IOException {
        return View.load(settings);
    }

    @Override
    protected void initializeView(View view) {
        createWidgets(view);
        initScripting(view != null ? getScriptHooks(view) : Collections.<ScriptHook>emptySet());
        startViewDataProvider();
        addToolbarModeSwitcher(getToolbar());
        DFResultSet rs = getResultSet();
        DFResultSet.VertexState root = rs == null ? null : rs.getVertexState(rs.getDataTree().getRootVertex());
        if (root != null) {
            setBestInitialMode(root);
        } else {
            switchToMode(ViewMode.BROWSE);
        }
        design = designText();
    }

    private void createWidgets(View model) {
        widgets.clear();
        if (model != null) {
            for (AbstractWidget aw : WidgetsCollection.from(model)) {
                IJCWidgetFactory f = IJCWidgetFactoriesProvider.getDefault().findFactoryById(aw.getTypeId());
                if (f != null) {
                    String title = aw instanceof View.StoredWidget ? ((View.StoredWidget) aw).getTitle() : null;
                    IJCWidget.DesignerHandle w = f.restoreWidget(DesignerHandleDescriptor.of(aw, title, getView()));
                    if (w instanceof GridWidget && aw instanceof View.StoredWidget) {
                        ((GridWidget) w).restore((View.StoredWidget) aw);
                    }
                    addWidget(w);
                }
            }
        }
        if (widgets.isEmpty()) {
            addWidget(new GridWidgetFactory().createWidget(
                    DesignerHandleDescriptor.of("grid-1", GridWidgetFactory.FACTORY_ID, getView())));
        }
        relayout();
    }

    private void addWidget(IJCWidget.DesignerHandle w) {
        ((FormWidget) w).setForm(this);
        widgets.add(w);
    }

    /** Adds a new widget to the form in the current mode. */
    private void insertWidget(IJCWidget.DesignerHandle w) {
        addWidget(w);
        activateWidget(w);
        w.setViewMode(getMode());
        relayout();
        markAsModified();
    }

    /** Adds a canvas widget bound to the focused widget's selected field, painted by the handler the user picks. */
    private void addCanvasWidget() {
        JComboBox<String> handlers = new JComboBox<>(CanvasWidget.handlerNames(CanvasWidgetHandler.class));
        IJCWidget f = getFocusedWidget();
        if (DialogDisplayer.getDefault().notify(new DialogDescriptor(handlers, NbBundle.getMessage(
                GridViewTopComponent.class, "TITLE_CanvasWidgetHandler"))) == DialogDescriptor.OK_OPTION && handlers.getSelectedItem() != null) {
            insertWidget(new CanvasWidgetFactory().createWidget(DesignerHandleDescriptor.of("canvas-" + UUID.randomUUID(),
                    CanvasWidgetFactory.FACTORY_ID, getView(), handlers.getSelectedItem(), f == null ? Collections.emptyList() : f.getSelectedFields())));
        }
    }

    private void relayout() {
        widgetsPanel.removeAll();
        for (IJCWidget.DesignerHandle w : widgets) {
            widgetsPanel.add(w.getBrowseModeComponent());
        }
        widgetsPanel.revalidate();
        widgetsPanel.repaint();
    }

    @Override
    protected View getViewModel() {
        View model = new View();
        model.setId(getView().getId());
        for (IJCWidget.DesignerHandle w : widgets) {
            model.getWidgets().add(w.toFormsModel());
        }
        Pair<java.util.Map<String, String>, String> hooks = getScriptHooksToSave();
        model.getScriptHooks().putAll(hooks.first);
        model.setDefaultScriptHooks(hooks.second);
        return model;
    }

    @Override
    protected void restoreView(View view) {
        releaseWidgets();
        createWidgets(view);
        for (IJCWidget.DesignerHandle w : widgets) {
            activateWidget(w);
            w.setViewMode(getMode());
        }
        updateActivatedNodes();
    }

    private String designText() {
        try {
            return getViewModel().save();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** A change in design mode (a title, binding or formatting, widgets added or removed) is recorded for undo. */
    @Override
    public void markAsModified() {
        String before = design;
        design = before == null ? null : designText();
        if (before != null && getMode() == ViewMode.DESIGN && !before.equals(design)) {
            String after = design;
            designUndoManager.addEdit(NbBundle.getMessage(GridViewTopComponent.class, "MSG_DesignChange"), null, new DataUndoManager.Edit() {
                @Override
                public void undo(DFEnvironmentRO env) {
                    showDesign(before);
                }

                @Override
                public void redo(DFEnvironmentRO env) {
                    showDesign(after);
                }
            });
        }
        super.markAsModified();
    }

    private void showDesign(String text) {
        try {
            restoreView(View.load(text));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        design = text;
        super.markAsModified();
    }

    /** The rows of the focused grid (a detail grid shows a child vertex), else of the root vertex. */
    @Override
    public DFResultSet.VertexState getCurrentVertexState() {
        IJCWidget w = getFocusedWidget();
        if (w != null && w.getVertexState() != null) {
            return w.getVertexState();
        }
        DFResultSet rs = getResultSet();
        return rs == null ? null : rs.getVertexState(rs.getDataTree().getRootVertex());
    }

    @Override
    protected void fillToolbar(Toolbar toolbar, ViewMode mode) {
        clearToolbar();
        switch (mode) {
            case BROWSE:
                addToolbarRowsActions(toolbar, true);
                addSearchByValueAction(toolbar, false);
                addToolbarOpenWithDisconnectedAction(toolbar);
                break;
            case QUERY:
                addQueryActions(toolbar, false);
                break;
            case DESIGN:
                addToolbarFieldsActions(toolbar, true);
                addToolbarWidgetPropsAction(toolbar, true);
                addActionToToolbar(toolbar, BindFieldToWidgetAction.class);
                addActionToToolbar(toolbar, new AbstractAction(NbBundle.getMessage(GridViewTopComponent.class, "LBL_AddCanvasWidget")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        addCanvasWidget();
                    }
                }, true);
                break;
            default:
                break;
        }
        for (IJCWidget.DesignerHandle w : widgets) {
            w.setViewMode(mode);
        }
        showCenter(mode);
        toolbar.revalidate();
        toolbar.repaint();
        updateActivatedNodes();
    }

    private void showCenter(ViewMode mode) {
        Component c = widgetsPanel;
        if (mode == ViewMode.CODE) {
            c = getCodeMainComponent();
        } else if (mode == ViewMode.QUERY) {
            Node[] nodes = getActivatedNodes();
            QueryCookie qc = nodes != null && nodes.length > 0 ? nodes[0].getLookup().lookup(QueryCookie.class) : null;
            JComponent qp = qc != null ? qc.getQueryPanel() : null;
            c = qp != null ? qp : widgetsPanel;
        }
        if (center != c) {
            if (center != null) {
                remove(center);
            }
            center = c;
            add(c, BorderLayout.CENTER);
            revalidate();
            repaint();
        }
    }

    @Override
    protected InstanceContent createWidgetLookupContent(Node previousNode, IJCWidget widget) {
        InstanceContent ic = super.createWidgetLookupContent(previousNode, widget);
        if (getMode() == ViewMode.DESIGN) {
            ic.add(designModeCookie);
        }
        if (widget != null) {
            VisualWidgetHandle h = widget.getLookup().lookup(VisualWidgetHandle.class);
            if (h != null) {
                ic.add(h);
            }
        }
        return ic;
    }

    @Override
    protected void createPasteTypes(Transferable t, List<PasteType> s) {
        if (getMode() != ViewMode.DESIGN || !t.isDataFlavorSupported(IJCDataTransferFlavors.FLAVOR_WIDGET)) {
            return;
        }
        s.add(new PasteType() {
            @Override
            public Transferable paste() throws IOException {
                try {
                    IJCWidgetTransferObject o = (IJCWidgetTransferObject) t.getTransferData(IJCDataTransferFlavors.FLAVOR_WIDGET);
                    IJCWidget.DesignerHandle src = o.getWidget().getWidget();
                    if (!src.getView().getDataTree().equals(getView().getDataTree())) {
                        return null;
                    }
                    AbstractWidget copy = src.toFormsModel();
                    String title = copy instanceof View.StoredWidget ? ((View.StoredWidget) copy).getTitle() : null;
                    insertWidget(new GridWidgetFactory().createWidget(DesignerHandleDescriptor.of(
                            "grid-" + UUID.randomUUID(), GridWidgetFactory.FACTORY_ID, getView(), title, src.getBoundFields())));
                } catch (java.awt.datatransfer.UnsupportedFlavorException ex) {
                    throw new IOException(ex);
                }
                return null;
            }
        });
    }

    @Override
    protected void deleteWidgets(Collection<IJCWidget.DesignerHandle> toDelete) {
        for (IJCWidget.DesignerHandle w : toDelete) {
            if (widgets.remove(w)) {
                w.release();
            }
        }
        relayout();
        updateActivatedNodes();
        markAsModified();
    }

    @Override
    protected DFUndoManager getUndoManager() {
        return designUndoManager;
    }

    @Override
    public void setSingleWidgetPrintLayout(FormViewSingleWidgetPrintLayout layout) {
        this.printLayout = layout;
    }

    @Override
    public FormViewSingleWidgetPrintLayout getSingleWidgetPrintLayout() {
        return printLayout;
    }

    @Override
    public boolean isSingleWidgetPrintForm() {
        return widgets.size() == 1;
    }

    @Override
    protected Collection<? extends IJCWidget.DesignerHandle> getIJCWidgets() {
        return new ArrayList<>(widgets);
    }

    @Override
    public Collection<? extends IJCWidget> getSelectedIJCWidgets() {
        IJCWidget w = getFocusedWidget();
        return w == null ? Collections.<IJCWidget>emptyList() : Collections.singletonList(w);
    }

    @Override
    protected void doPrint(PrintType printType) {
        IJCWidget w = getFocusedWidget();
        if (w instanceof GridWidget) {
            GridPrinting.print(((GridWidget) w).getTable(), getName(), printType);
        }
    }

    @Override
    protected Scriptable getPreferredScriptable() {
        Node[] nodes = getActivatedNodes();
        return nodes != null && nodes.length > 0 ? nodes[0].getLookup().lookup(Scriptable.class) : null;
    }

    WidgetContainer getWidgetContainer() {
        return container;
    }

    /** The form as the printing and copy code sees it: one container holding the grids. */
    private final class FormContainer implements WidgetContainer {

        @Override
        public String getName() {
            return GridViewTopComponent.this.getName();
        }

        @Override
        public Iterable<? extends VisualWidgetHandle> getWidgets(boolean onlyVisible) {
            List<VisualWidgetHandle> handles = new ArrayList<>();
            for (IJCWidget.DesignerHandle w : widgets) {
                if (w instanceof GridWidget) {
                    handles.add(w.getLookup().lookup(VisualWidgetHandle.class));
                }
            }
            return handles;
        }

        @Override
        public Iterable<? extends WidgetContainer> getContainers(boolean onlyVisible) {
            return Collections.emptyList();
        }

        @Override
        public VisualWidgetHandle getContainerWidget() {
            return null;
        }

        @Override
        public Dimension getDimension() {
            return widgetsPanel.getSize();
        }

        @Override
        public Insets getInsets() {
            return widgetsPanel.getInsets();
        }

        @Override
        public DFResultSet getResultSet() {
            return GridViewTopComponent.this.getResultSet();
        }

        @Override
        public boolean isSingleWidgetPrintForm() {
            return GridViewTopComponent.this.isSingleWidgetPrintForm();
        }

        @Override
        public FormViewSingleWidgetPrintLayout getSingleWidgetPrintLayout() {
            return printLayout;
        }

        @Override
        public boolean enableNUpPrinting() {
            return false;
        }
    }
}
