/*
 * Opens an editor window for one schema, shows a placeholder label while the schema loads, and
 * swaps in the editor panel on the Swing thread once the provider reports the schema ready. A lock
 * and the current-runner field make sure only the most recently registered readiness callback
 * applies the schema, and only once. While the editor is open, explorer selection becomes the
 * window's activated nodes, any property change that leaves the schema or its data object invalid
 * closes the window, and the data node's display name is mirrored in the title. Closing releases
 * the schema, the listeners and the panel and sets a flag, so that showing the window again
 * reloads the schema from the provider. A shared static registry creates instances through a
 * background runner that builds the component in AWT, and externalization stores the data object
 * and the schema id.
 */
package com.im.ijc.core.ui;

import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.CommonDeleteAction;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.ui.DFItemTCRegistry;
import com.im.ijc.core.nodes.SchemaDataNode;
import com.im.ijc.core.nodes.schemaprops.SchemaPropsRootNode;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAdapter;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * Top component hosting the schema editor.
 */
public final class SchemaEditorTopComponent extends TopComponent implements ExplorerManager.Provider {

    private static final Logger LOG = Logger.getLogger(SchemaEditorTopComponent.class.getName());

    /**
     * Created lazily by getEditPanel and set to null on close, so the next getEditPanel call
     * builds a fresh panel with its own explorer listener and lookup delegates.
     */
    private SchemaEditorPanel editPanel;

    /**
     * Set only by init; componentShowing, initializeAWT and preferredID dereference it, so they
     * rely on init having run.
     */
    private SchemaProviderCookie schemaCookie;

    // needed upon init component shown
    private DFSchemaProvider schemaProvider;
    // need to set this->sch's validity listener:
    private DFSchema schema;

    /**
     * Key used to unregister from the registry on close; writeExternal refreshes it from the
     * loaded schema's id.
     */
    private String schemaId;

    // used when schema ready notified, to trigger the ui init.
    private DIFUtilities.SchemaReadyRunnable schemaReadyRunner;

    // listens for the schema becoming invalid; cleared on component close
    private PropertyChangeListener schemaValidityListener;

    // only the currently registered listener forwards the explorer selection
    private ExplorerSelectionListener explorerListener;

    /**
     * Lazily created at the first {@link #getSchemaRegistry()} call.
     */
    private static DFItemTCRegistry<DFSchema, SchemaEditorTopComponent> reg;
    
    /**
     * lock used to synchronize on set schemaReadyRunner
     */
    private final Object lock = new Object();

    private JLabel initLabel;
    /**
     * Emptied and refilled on every initializeAWT call, so applying a schema again does not stack
     * editor panels.
     */
    private JPanel mainEditorArea = new JPanel();

    private ActionMap actionMap;

    /**
     * Held weakly so the window does not keep the node alive; used only to remove the display-name
     * listener later.
     */
    private WeakReference<Node> schemaDataNode;
    // modifications to the data node's displayName will update the editor's display name:
    private NodeAdapter displayNameListener;
    
    /**
     * Set when the component is closed; componentShowing then reloads the schema.
     */
    private boolean closed;
    
    /**
     * Construction path used by SchemaBackgroundRunner; the public constructor alone leaves the
     * cookie and schema id unset.
     */
    static private SchemaEditorTopComponent createFor(final String sid, final SchemaProviderCookie spc){
        SchemaEditorTopComponent tc = new SchemaEditorTopComponent();
        tc.init(sid, spc);
        return tc;
    }

    /**
     * Builds the placeholder UI and the delete key binding, then registers for schema readiness;
     * the real editor is added later by initializeAWT.
     */
    private void init(String schemaId, final SchemaProviderCookie schemaCookie) {
        this.schemaId = schemaId;
        this.schemaCookie = schemaCookie;
        
        // The data node supplies the name and icon shown before the schema has loaded;
        // initializeAWT replaces both once it has.
        Node n = schemaCookie.getDataObject().getNodeDelegate();
        
        String name = NbBundle.getMessage(SchemaEditorTopComponent.class, "SchemaEditorInitName", n.getName());
        setName(name);

        setIcon(n.getIcon(BeanInfo.ICON_COLOR_16x16) );

        // initialize component
        actionMap = createActionMap(getActionMap()) ;
        // The "delete" key in the input map below resolves through this map to CommonDeleteAction.
        this.setActionMap( actionMap );
        // register DEL too
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0), "delete");

        BorderLayout bl = new BorderLayout();
        mainEditorArea.setLayout(bl);

        initLabel = new JLabel( NbBundle.getMessage(SchemaEditorTopComponent.class, "TEXT_InitializingSchemaEditor"));
        initLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(initLabel, BorderLayout.CENTER);
        
        schemaProvider = schemaCookie.getSchemaProvider( false );
        synchronized(lock){
            // The runner is stored before it is registered, so a callback that fires at once
            // already finds itself as the current runner instead of returning early.
            schemaReadyRunner = new SchemaReadyRunner();
        }
        DIFUtilities.registerWhenSchemaReady(schemaProvider, schemaReadyRunner);
        
        // ui part done. event handling part:
        // activate the component when it becomes showing
        addHierarchyListener(new HierarchyListener() {

            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Only changes in showing state matter; other hierarchy events such as reparenting
                // are ignored.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isVisible()) {
                    componentActivated();
                }
            }
        });
    }

    /**
     * Instances are normally created through createFor.
     */
    public SchemaEditorTopComponent() {
        // The field initializer has already run, so the proxy exists here; it starts with no
        // delegates, and getEditPanel fills them in later without the window having to associate a
        // new lookup.
        associateLookup(lookup); // associate lookup upto the TC.
        setLayout(new BorderLayout());
    }
    
    public void selectDataTree(DFDataTree dataTree){
        getEditPanel().selectDataTree(dataTree);
    }
    
    public void selectEntity(DFEntity e){
        getEditPanel().selectEntity(e);
    }
    
    public void selectField(DFField f){
        getEditPanel().selectField(f);
    }

    /**
     * The new map is parented to the component's current map, so every other action still resolves
     * through the parent and only "delete" is overridden.
     */
    protected ActionMap createActionMap(final ActionMap map) {
        ActionMap m = new ActionMap();
        m.setParent(getActionMap());
        m.put("delete", SystemAction.get(CommonDeleteAction.class));
        return m;
    }

    private SchemaEditorPanel getEditPanel() {
        if (editPanel == null) {
            editPanel = new SchemaEditorPanel();
            explorerListener = new ExplorerSelectionListener();
            // The explorer manager holds the listener only weakly; the explorerListener field is
            // its strong reference, so clearing that field on close lets it be collected.
            editPanel.getExplorerManager().addPropertyChangeListener(WeakListeners.propertyChange(explorerListener, editPanel.getExplorerManager()));
            // This lookup exposes the explorer's selected nodes and the panel's action map through
            // the window's proxy lookup.
            Lookup emLookup = ExplorerUtils.createLookup(editPanel.getExplorerManager(), editPanel.getActionMap());
            lookup.setLookupsEx( emLookup );
        }
        return editPanel;
    }

    /**
     * On explorer selection change: sets the selected nodes as activated nodes.
     */
    private class ExplorerSelectionListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if( explorerListener != this ) return; // no longer the registered listener
            if( ExplorerManager.PROP_SELECTED_NODES.equals(evt.getPropertyName()) ){
                // Reached only while this listener is current, so getEditPanel returns the live
                // panel rather than building a new one.
                Node[] nodes =  getEditPanel().getExplorerManager().getSelectedNodes();
                setActivatedNodes(nodes);
            }
        }
    }

    public void selectExtraSchemaPropNode( SchemaPropsRootNode.PropType type ){
        getEditPanel().selectExtraSchemaPropNode(type);
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return getEditPanel().getExplorerManager();
    }

    /**
     * Runs when the schema is ready and sets it on the editor in AWT.
     */
    private class SchemaReadyRunner extends DIFUtilities.SchemaReadyRunnable implements Runnable{

        /**
         * Handed from the provider's callback thread to run() on the Swing thread.
         */
        private DFSchema sch;
        @Override
        public void schemaReady(DFSchemaProvider schemaProvider, DFSchema sch) {
            synchronized(lock){ // only the currently registered runner applies the schema
                if( schemaReadyRunner!= this ) return;
                // Clearing the field makes a second schemaReady call on the same runner return
                // early, so the schema is applied at most once per registration.
                schemaReadyRunner = null;
                this.sch = sch;

                // setSchema touches Swing components, so it is deferred to the event thread.
                SwingUtilities.invokeLater(this);
            }
        }

        @Override
        public void run() {
            setSchema(sch);
        }

    }

    /**
     * Closes the window after any property change that leaves the schema or the data object
     * invalid; once componentClosed has cleared schema or the listener field, events are ignored.
     */
    private class SchemaValidityListener implements PropertyChangeListener, Runnable{

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if( schema == null || schemaValidityListener == null
                    ||  ( schema.isValid()  && schemaCookie.getDataObject().isValid() ) ) {
                return;
            }
            SwingUtilities.invokeLater(this);
        }

        @Override
        public void run() {
            close();
        }

    }

    /**
     * Runs on the Swing thread. The validity listener is registered weakly, so the field is what
     * keeps it alive until close.
     */
    private void setSchema( DFSchema sch ){
        this.schema = sch;

        getEditPanel().setSchema(sch);
        // listen for schema invalidation
        schemaValidityListener = new SchemaValidityListener();
        sch.addPropertyChangeListener( WeakListeners.propertyChange(schemaValidityListener, sch) );

        // Swaps the placeholder label for the editor panel.
        initializeAWT();
    }


    /**
     * On showing, registers again for schema readiness and, if the component
     * was closed before, reloads the schema from the provider.
     */
    @Override
    protected void componentShowing() {
        super.componentShowing();

        // Every showing requests the provider again and registers a new runner, which supersedes
        // any runner still waiting from init or an earlier showing.
        schemaProvider = schemaCookie.getSchemaProvider(true);
        synchronized(lock){
            schemaReadyRunner = new SchemaReadyRunner();
        }
        DIFUtilities.registerWhenSchemaReady( schemaProvider, schemaReadyRunner);
        
        Runnable uiTask = new Runnable(){
            @Override
            public void run() {
                // Copied to a local because componentClosed can null the field between checks.
                DFSchemaProvider sp = schemaProvider;
                // A window that was never closed just takes focus; its first load is handled by
                // the readiness runner.
                if( sp == null || !closed ) {
                    getEditPanel().requestFocus();
                    return;
                }
                // reopened after close
                schema = sp.getState().getSchema();
                if( schema != null ){   
                    setSchema(schema);
                    getEditPanel().revalidate();
                    revalidate();
                    repaint();
                }
                closed = false;
                getEditPanel().requestFocus();
            }
        };
        SwingUtilities.invokeLater(uiTask);

    }

    /**
     * Unregisters from the TC registry and releases the schema and editor panel.
     */
    @Override
    protected void componentClosed() {
        //  un register from TC registry...
        if( schemaId!=null && schemaCookie!=null){
            // The registry key needs both the id and the data object; the guard covers a window
            // that readExternal closed without calling init.
            getSchemaRegistry().unregisterTC(schemaId, schemaCookie.getDataObject(), this);
        }
        // The display-name listener is removed before the references it depends on are dropped.
        tryCleanUpDataNode();
        schemaValidityListener = null;
        // dump all stuff
        schemaProvider = null;
        schema = null;
        // Clearing the runner under the lock makes any pending schemaReady callback return without
        // applying the schema.
        synchronized(lock){ schemaReadyRunner = null; }

        // clean up what may have been initialized
        setActivatedNodes( new Node[0]);
        // remove elements
        getEditPanel().getExplorerManager().setRootContext( Node.EMPTY );
        // Read by componentShowing's task to decide whether the schema must be reloaded.
        closed = true;
        
        mainEditorArea.remove(getEditPanel());
        remove(mainEditorArea);
        editPanel = null;
        // Any old selection listener still attached now fails its identity check and ignores
        // events.
        explorerListener = null;

        super.componentClosed();
    }

    /**
     * If the node has already been collected, neither the listener nor its field is touched; the
     * identity check inside the listener keeps a replaced listener inert.
     */
    private void tryCleanUpDataNode(){
        if( schemaDataNode != null ){
            Node n = schemaDataNode.get();
            if( n != null ){
                n.removeNodeListener( displayNameListener );
                displayNameListener = null;
            }
        }
    }

    /**
     * Removes the placeholder and any previous content before adding the editor panel, so it can
     * run once per schema application.
     */
    private void initializeAWT() {
        // initialize actual UI:
        remove(initLabel);
        remove(mainEditorArea);
        mainEditorArea.removeAll();

        tryCleanUpDataNode();

        final Node dataNode = schemaCookie.getDataObject().getNodeDelegate();
        // sync with displayName
        displayNameListener = new NodeAdapter(){
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the listener currently held in the field reacts; a listener replaced by a
                // later initializeAWT call ignores events.
                if( Node.PROP_DISPLAY_NAME.equals( evt.getPropertyName()) && displayNameListener == this) {
                    // The name is read on the firing thread and applied to the title on the Swing
                    // thread.
                    final String n = dataNode.getHtmlDisplayName();
                    SwingUtilities.invokeLater( new Runnable(){
                        @Override
                        public void run() {
                            setHtmlDisplayName(n);
                        }
                    });
                }
            }
        };
        schemaDataNode = new WeakReference<Node>(dataNode);
        dataNode.addNodeListener( displayNameListener );
        setHtmlDisplayName(dataNode.getHtmlDisplayName());
        // The icon is recomputed now that the schema has loaded.
        setIcon( SchemaDataNode.findIcon(true, false, schemaCookie) );

        mainEditorArea.add(getEditPanel(), BorderLayout.CENTER);
        add(mainEditorArea, BorderLayout.CENTER);
    }

    @Override
    protected void componentOpened() {
        super.componentOpened();

        // Calling getEditPanel here means the panel and its lookup exist as soon as the window
        // opens.
        getEditPanel().makeSplitterWider();

    }


    private final SettableProxyLookup lookup = new SettableProxyLookup();

     /**
      * ProxyLookup whose delegates can be set after construction.
      */
     private static final class SettableProxyLookup extends ProxyLookup{
         public SettableProxyLookup() {
         }
         /**
          * Exposes ProxyLookup's protected setLookups; each call replaces all delegates.
          */
         public void setLookupsEx( Lookup ... lookups ){
             setLookups( lookups );
         }
     }

    /**
     * Stores the schema's data object and schema id.
     */
    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // Order must match readExternal: superclass state, then the data object, then the schema
        // id.
        super.writeExternal(objectOutput);
        
        if( schema != null ){
            // Once a schema is loaded, its current id takes precedence over the id given to init.
            schemaId = schema.getId();
        }
        
        // null is written when there is no cookie; readExternal then closes the window.
        objectOutput.writeObject( schemaCookie == null ? null : schemaCookie.getDataObject() );
        objectOutput.writeObject(schemaId);
    }

    /**
     * Restores the component from the data object and schema id; closes it
     * if either cannot be restored.
     *
     * @param objectInput
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);
        DataObject dd = (DataObject) objectInput.readObject();
        // The cookie comes from the restored data object; a null data object yields a null cookie.
        SchemaProviderCookie spc = dd == null ? null : dd.getCookie(SchemaProviderCookie.class);

        String sid;
        try {
            sid = (String) objectInput.readObject();
        } catch (Exception e) {
            // A failure to read the id is logged at INFO and treated like a missing id.
            LOG.log(Level.INFO, null, e);
            sid = null;
        }
        if( sid == null || spc == null ){
            close();
        }
        else{
            init(sid, spc);
            // Registered under the restored id so the registry finds this window instead of
            // creating another.
            getSchemaRegistry().registerTC(sid, spc.getDataObject(), this);
        }
    }

    @Override
    public int getPersistenceType() {
        // Tells the window system not to persist this component.
        return TopComponent.PERSISTENCE_NEVER;
    }

    @Override
    protected String preferredID() {
        // Uses the path of the data object's primary file, so init must have run first.
        return schemaCookie.getDataObject().getPrimaryFile().getPath();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("schema_editor"); // NOI18N
    }

    /** lazily creates a DFItemTCRegistry instance
     *
     * @return
     */
    public synchronized static DFItemTCRegistry<DFSchema, SchemaEditorTopComponent> getSchemaRegistry() {
        // The method is synchronized, so concurrent first calls still create a single registry; it
        // asks the callback for a runner each time it creates a window and passes the message key
        // for its progress text.
        if (reg == null) {
            reg = new DFItemTCRegistry<DFSchema, SchemaEditorTopComponent>(
                    new DFItemTCRegistry.FactoryCallback<DFSchema, SchemaEditorTopComponent>() {
                        @Override
                        public BackgroundRunner getViewFactory(DFItemTCRegistry.CreateInfo<DFSchema, SchemaEditorTopComponent> createInfo, DFEnvironmentRO env) {
                            return new SchemaBackgroundRunner(createInfo, env);
                        }
                    },
                    "SchemaEditorTopComponent.msg.openingSchema"); // NOI18N
        }
        return reg;
    }
    
    /**
     * Creates the editor top component in AWT.
     */
    private static class SchemaBackgroundRunner extends BackgroundRunner{

        private final DFItemTCRegistry.CreateInfo<DFSchema, SchemaEditorTopComponent> createinfo;

        private SchemaBackgroundRunner(final DFItemTCRegistry.CreateInfo<DFSchema, SchemaEditorTopComponent> createInfo, final DFEnvironmentRO env ) {
            this.createinfo = createInfo;
        }

        @Override
        public void phase1InRequestProcessor() {
        }

        @Override
        public void phase2InAWT() {        

            String sid = createinfo.getItem().getId();
            SchemaProviderCookie spc = DIFUtilities.findCapability( createinfo.getItem(), SchemaProviderCookie.class);

            SchemaEditorTopComponent tc = SchemaEditorTopComponent.createFor(sid, spc);

            // Hands the new window back to the registry.
            createinfo.setTopComponent(tc);
        }

    }

}
