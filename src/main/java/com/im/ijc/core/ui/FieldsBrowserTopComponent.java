/*
 * Singleton window that shows the fields of the data tree belonging to the first showing
 * AbstractViewTopComponent, with All and My toggle buttons; My lists only fields that have
 * DFSharedObjectOwnerCapability. updateView rebuilds the explorer root at construction, on toggle
 * clicks, and on registry events for opened windows or changed current nodes. FieldsBrowserSwitch
 * opens and closes the window through showBrowser and hideBrowser. The "userInteraction" client
 * property records an explicit user close, which blocks automatic opening, or a user open, which
 * blocks automatic closing. Serialization goes through ResolvableHelper, which resolves to the
 * singleton.
 */
package com.im.ijc.core.ui;

import com.google.common.collect.Lists;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.cookie.FieldCookie;
import com.im.ijc.core.api.cookie.VertexCookie;
import com.im.ijc.core.api.ui.SearchToolbarPanel;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.ds.FieldNode;
import com.im.ijc.core.edit.datatree.DataTreeRootNode;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.netbeans.swing.tabcontrol.TabDisplayer;
import org.openide.awt.Mnemonics;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Top component which displays System fields.
 */
public final class FieldsBrowserTopComponent extends TopComponent implements ExplorerManager.Provider, Lookup.Provider {
    /**
     * Action commands that tell the two toggle buttons apart in the shared listener.
     */
    private static final String ALL_CMD = "all";
    private static final String MY_CMD = "my";

    /**
     * Values stored in the "userInteraction" client property.
     */
    static final String CLOSED_BY_USER = "closedByUser";
    static final String OPENED_BY_USER = "openedByUser";

    private static final String PREFERRED_ID = "FieldsBrowserTC";

    /**
     * Its root context is replaced by updateView; the lookup exposed by this window is built from
     * it and the action map.
     */
    private final ExplorerManager manager;
    private final ActionListener listener;
    private final Lookup lookup;
    private static FieldsBrowserTopComponent instance;
    /**
     * The tab's close button, located by class name in addNotify; stays null when none is found.
     */
    private JButton closeButton;
    private final ActionListener closeListener;

    enum ViewMode {
        ALL,
        MY
    }
    /**
     * Starts as ALL, so the first non-empty view shows the whole tree.
     */
    private ViewMode mode = ViewMode.ALL;

    private FieldsBrowserTopComponent() {
        initComponents();
        // The search toolbar works on FieldCookie nodes and treats VertexCookie nodes as
        // expandable.
        searchToolbarPanel1.setCookies(Lists.newArrayList(FieldCookie.class));
        searchToolbarPanel1.setExpandableCookies(Lists.newArrayList(VertexCookie.class));
        
        setName(NbBundle.getMessage(FieldsBrowserTopComponent.class, "CTL_FieldsBrowserTopComponent"));

        manager = new ExplorerManager();
        lookup = ExplorerUtils.createLookup(manager, getActionMap());
        // Root hidden so the tree shows the root's children as top-level entries.
        beanTreeView.setRootVisible(false);
        listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The buttons act as a pair: clicking one deselects the other. If All is selected
                // and clicked again, Swing deselects it, but the command is still "all", so mode
                // stays ALL and updateView selects allBtn again when a data tree exists.
                if (ALL_CMD.equals(e.getActionCommand())) {
                    myBtn.setSelected(false);
                    mode = ViewMode.ALL;
                } else if (MY_CMD.equals(e.getActionCommand())) {
                    allBtn.setSelected(false);
                    mode = ViewMode.MY;
                }
                updateView();
            }
        };
        myBtn.setActionCommand(MY_CMD);
        allBtn.setActionCommand(ALL_CMD);
        myBtn.addActionListener(listener);
        allBtn.addActionListener(listener);
        // Registered once, because the singleton constructor runs once.
        TopComponent.getRegistry().addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Opened windows and changed current nodes can change which view is showing, so
                // the tree is rebuilt.
                if (TopComponent.Registry.PROP_TC_OPENED.equals(evt.getPropertyName()) || TopComponent.Registry.PROP_CURRENT_NODES.equals(evt.getPropertyName())) {
                    updateView();
                }
                
                if (TopComponent.Registry.PROP_TC_CLOSED.equals(evt.getPropertyName()) && FieldsBrowserTopComponent.this.getClass().equals(((TopComponent) evt.getNewValue()).getClass())) {
                }
            }
        });
        closeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A user close is recorded so that showBrowser will not reopen the window
                // automatically until userOpen runs.
                setUserInteraction(CLOSED_BY_USER);
            }
        };
        putClientProperty("keepPreferredSizeWhenSlideIn", Boolean.TRUE);
        // Fills the tree for whatever view is already showing.
        updateView();
    }

    public static synchronized FieldsBrowserTopComponent getDefault() {
        if (instance == null) {
            instance = new FieldsBrowserTopComponent();
        }
        return instance;
    }

    @Override
    public int getPersistenceType() {
        // Always persisted by the window system; writeReplace and ResolvableHelper restore it as
        // the singleton.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    static void userOpen() {
        // OPENED_BY_USER replaces any earlier CLOSED_BY_USER, so the following showBrowser
        // proceeds and later automatic hides are skipped.
        getDefault().setUserInteraction(OPENED_BY_USER);
        showBrowser();
    }

    static void showBrowser() {
        // When called off the event dispatch thread, the method reposts itself there and returns.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    showBrowser();
                }
            });
            return;
        }
        FieldsBrowserTopComponent fBrwsr = FieldsBrowserTopComponent.getDefault();
        // Automatic opening is suppressed after the user closed the window.
        if (CLOSED_BY_USER.equals(fBrwsr.getUserInteraction())) {
            return;
        }
        if (!fBrwsr.isOpened()) {
            fBrwsr.open();
        }
    }

    static void hideBrowser() {
        // Hiding is always deferred with invokeLater, even when already on the event dispatch
        // thread.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                hideBrowserLater();
            }
        });
    }

    private static void hideBrowserLater() {
        FieldsBrowserTopComponent fBrwsr = FieldsBrowserTopComponent.getDefault();
        // A window the user opened explicitly is never closed automatically.
        if (fBrwsr != null && fBrwsr.isOpened() && !OPENED_BY_USER.equals(fBrwsr.getUserInteraction())) {
            fBrwsr.close();
        }
    }

    void setUserInteraction(String type) {
        // Each value replaces the previous one; nothing in this class resets it.
        putClientProperty("userInteraction", type);
    }

    private String getUserInteraction() {
        Object val = getClientProperty("userInteraction");
        // An unset or non-String value reads as an empty string, which matches neither constant.
        return val instanceof String ? (String) val : "";
    }

    /**
     * Returns the first opened AbstractViewTopComponent that is showing, in the iteration order of
     * the registry's set, or null when none is.
     */
    private static AbstractViewTopComponent findAVTC() {
        AbstractViewTopComponent result = null;
        Set<TopComponent> tcs = TopComponent.getRegistry().getOpened();
        
        for (TopComponent tc : tcs) {
            if (tc.isShowing() && tc instanceof AbstractViewTopComponent) {
                result = (AbstractViewTopComponent) tc;
                break;
            }
        }
        
        return result;
    }

    private void updateView() {
        DFDataTree dataTree = null;
        
        AbstractViewTopComponent avtc = findAVTC();
        
        if (avtc == null) {
            // With no showing view, the tree keeps its previous root.
            return;
        }
        
        DFView view = avtc.getView();
        if (view != null) {
            dataTree = view.getDataTree();
        }        
            
        if (dataTree == null) {
            // A view without a data tree leaves the tree empty.
            manager.setRootContext(Node.EMPTY);
        } else {
            switch (mode) {
                case ALL:
                    allBtn.setSelected(true);
                    // ALL wraps the whole data tree in the search panel's proxy node.
                    manager.setRootContext(searchToolbarPanel1.getProxyNode(new DataTreeRootNode(dataTree), beanTreeView));
                    break;

                case MY:
                    myBtn.setSelected(true);
                    // MY uses a plain root whose children are the owned fields of the root vertex
                    // only.
                    final Node ownedNode = new AbstractNode(new OwnedFieldsChildren(dataTree.getRootVertex()));
                    manager.setRootContext(searchToolbarPanel1.getProxyNode(ownedNode, beanTreeView));
                    break;
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        searchToolbarPanel1 = new SearchToolbarPanel();
        beanTreeView = new BeanTreeView();
        jToolBar1 = new JToolBar();
        allBtn = new JToggleButton();
        myBtn = new JToggleButton();

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        Mnemonics.setLocalizedText(allBtn, NbBundle.getMessage(FieldsBrowserTopComponent.class, "FieldsBrowserTopComponent.allBtn.text")); // NOI18N
        allBtn.setFocusable(false);
        allBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        allBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        jToolBar1.add(allBtn);

        Mnemonics.setLocalizedText(myBtn, NbBundle.getMessage(FieldsBrowserTopComponent.class, "FieldsBrowserTopComponent.myBtn.text")); // NOI18N
        myBtn.setFocusable(false);
        myBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        myBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        jToolBar1.add(myBtn);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Stacks the toolbar, the search panel and the tree vertically; only the tree grows with
        // extra height.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(beanTreeView, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
            .addComponent(searchToolbarPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(searchToolbarPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(beanTreeView, GroupLayout.DEFAULT_SIZE, 363, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JToggleButton allBtn;
    private BeanTreeView beanTreeView;
    private JToolBar jToolBar1;
    private JToggleButton myBtn;
    private SearchToolbarPanel searchToolbarPanel1;
    // End of variables declaration//GEN-END:variables

    @Override
    public org.openide.util.Lookup getLookup() {
        return lookup;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Runs on every attach; startListening registers its listener only the first time.
        FieldsBrowserSwitch.getDefault().startListening();
        
        // Explorer actions are active while the window is attached and deactivated in
        // removeNotify.
        ExplorerUtils.activateActions(manager, true);
        
        // Looks two levels up for a TabDisplayer, takes its first child as a JPanel, and picks the
        // close button by the class name used by the NetBeans tab control.
        Component[] cmpnts = getParent().getParent() == null ? new Component[0] : getParent().getParent().getComponents();
        for (Component cmpnt1 : cmpnts) {
            if (cmpnt1 instanceof TabDisplayer) {
                JPanel p = (JPanel) ((TabDisplayer) cmpnt1).getComponents()[0];
                for (Component cmpnt : p.getComponents()) {
                    if ("org.netbeans.swing.tabcontrol.plaf.TabControlButtonFactory$CloseButton".equals(cmpnt.getClass().getName())) {
                        closeButton = (JButton) cmpnt;
                    }
                }
            }
        }
        if (closeButton != null) {
            // Added on every attach and removed in removeNotify, so at most one registration is
            // live per attach.
            closeButton.addActionListener(closeListener);
        }
    }

    @Override
    public void removeNotify() {
        if (closeButton != null) {
            closeButton.removeActionListener(closeListener);
        }
        ExplorerUtils.activateActions(manager, false);
        super.removeNotify();
    }

    @Override
    public void componentClosed() {
    }

    @Override
    public Object writeReplace() {
        // Serializes a helper instead of the window, so a restore yields the singleton.
        return new ResolvableHelper();
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    static class OwnedFieldsChildren extends ChildrenKeys<DFField> {

        private final DFDataTree.Vertex vertex;
        private final PropertyChangeListener fieldsListener;
        
        OwnedFieldsChildren(DFDataTree.Vertex vertex) {
            this.vertex = vertex;
            fieldsListener = new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("fields".equals(evt.getPropertyName())) {
                        // Only a "fields" change on the entity refreshes the keys.
                        updateKeys();
                    }
                }
            };
        }
        
        @Override
        protected Node[] createNodes(DFField key) {
            return new Node[]{new FieldNode(key)};
        }
        
        private void updateKeys() {
            // Keys are the fields of this vertex that have DFSharedObjectOwnerCapability, set on
            // the event dispatch thread.
            List<? extends DFField> flds = 
                    DFItems.findItemsWithCapability(
                            DFFields.forVertex(vertex), DFSharedObjectOwnerCapability.class);
            
            setKeysInEDT(flds);
        }        

        @Override
        protected void addNotify() {
            super.addNotify();
            // Listens only while the children are in use; removeNotify detaches the listener, and
            // the first key set is computed right away.
            vertex.getEntity().addPropertyChangeListener(fieldsListener);
            updateKeys();
        }

        @Override
        protected void removeNotify() {
            vertex.getEntity().removePropertyChangeListener(fieldsListener);
            super.removeNotify();
        }

    }

    final static class ResolvableHelper implements Serializable {

        static final long serialVersionUID = 7424646018839457788L;

        public Object readResolve() {
            // Resolves to the existing singleton, so deserialization never creates a second
            // window.
            return FieldsBrowserTopComponent.getDefault();
        }
    }

}
