/*
 * A NetBeans explorer node for one schema connection whose icon, display name, tooltip and context
 * menu all follow a status derived from the schema provider cookie: closed, in progress or
 * connected. The constructor registers a listener through DIFUtilities so that on a provider state
 * change it refreshes the icon and name and adds or removes a ScriptParentCookie carrying the
 * connected schema. A separate, weakly held listener on the data object refreshes the name and
 * tooltip when the cached schema name changes. Login details for the tooltip are gathered off the
 * Swing event thread on a shared request processor.
 */
package com.im.ijc.core.nodes;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.sharing.Roles;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.SchemaType;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.support.DFUserLoginInfo;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.ConfigureSecurityAction;
import com.im.ijc.core.api.actions.ConnectSchemaAction;
import com.im.ijc.core.api.actions.DeleteSchemaAction;
import com.im.ijc.core.api.actions.DisconnectSchemaAction;
import com.im.ijc.core.api.actions.EditSchemaAction;
import com.im.ijc.core.api.actions.EditSchemaConnectionSettingsAction;
import com.im.ijc.core.api.actions.NewDFDataTreeAction;
import com.im.ijc.core.api.actions.NewJChemEntityAction;
import com.im.ijc.core.api.actions.NewPivotEntityAction;
import com.im.ijc.core.api.actions.NewSqlEntityAction;
import com.im.ijc.core.api.actions.NewStandardEntityAction;
import com.im.ijc.core.api.actions.NewWSEntityAction;
import com.im.ijc.core.api.actions.RenameDFSchemaAction;
import com.im.ijc.core.api.actions.UpdatePasswordAction;
import com.im.ijc.core.api.actions.ValidateSchemaAction;
import com.im.ijc.core.api.actions.ZipLocalSchemaAction;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.ScriptParentCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.ds.SchemaChildren;
import com.im.ijc.core.ds.SchemaConnectionDataObject;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.openide.actions.RenameAction;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.SystemAction;
import org.springframework.security.core.GrantedAuthority;

public class SchemaDataNode extends DataNode {
    /**
     * Shared worker used by getDetailLoginInfo when it is called on the event dispatch thread; the
     * calling thread blocks until the worker returns the text.
     */
    private static final RequestProcessor REQUEST_PROCESSOR = new RequestProcessor(SchemaDataNode.class);
	
	/**
	 * Read once from a JVM system property when the class loads; while it is false, the
	 * web-service entity action is removed from the connected-schema menu.
	 */
	private static final boolean ENABLE_WS_ENTITY = Boolean.getBoolean("com.chemaxon.dif.enable.wsentity");

    /**
     * Coarse connection status computed by getSchemaStatus; every state-dependent method below
     * switches over these three values.
     */
    private enum SchemaStatus {
        CLOSED, IN_PROGRESS, CONNECTED
    }
    
    private final DIFUtilities.SchemaReadyRunnable schemaStateListener;
    private final SchemaProviderCookie schemaCookie;

    public SchemaDataNode(DataObject d, final SchemaProviderCookie cake) {
        super(d, new SchemaChildren(cake));
        this.schemaCookie = cake;
        // The icon base is picked from the schema type's permanent index and from whether the
        // connection file lives in a ".server" folder.
        setIconBaseWithExtension(CommonImageUtilities.getSchemaIconResource(cake.getSchemaType().getPermanentIndex(), false, isShared(schemaCookie)));

        schemaStateListener = new DIFUtilities.SchemaReadyRunnable() {
            public void schemaReady(final DFSchemaProvider schemaProvider, DFSchema schema) {
            }

            public void schemaStateChanged(DFSchemaProvider.State oldState, final DFSchemaProvider.State newState) {
                // A state change can alter both the connected icon and the HTML name, so both are
                // refreshed before the cookie set is adjusted.
                fireIconChange();
                fireDisplayNameChange(null, null);
                // While connected, the node's cookie set offers the new state's schema as a
                // ScriptParentCookie.
                if (getSchemaStatus() == SchemaStatus.CONNECTED) {
                    getCookieSet().add(new ScriptParentCookie() {
                        @Override
                        public DFScriptParent getItem() {
                            return newState.getSchema();
                        }
                    });
                    
                } else {
                    // Is there such cookie, but the schema is not open?
                    ScriptParentCookie scriptParentCookie = getCookie(ScriptParentCookie.class);
                    if (scriptParentCookie != null) {
                        getCookieSet().remove(scriptParentCookie);
                    }
                }
            }
        };
        DIFUtilities.registerWhenSchemaReady(cake.getSchemaProvider(false), schemaStateListener);
        
        // The listener holds the node only through a weak reference, so the data object's listener
        // list does not keep the node alive.
        PropertyChangeListener nameChangeListener = new SchemaNameListener(this);
        d.addPropertyChangeListener(nameChangeListener);
    }

    /**
     * Returns the name cached by a SchemaConnectionDataObject. It falls back to the data object's
     * own name when the object is of another type or nothing is cached yet. getHtmlDisplayName
     * compares the two names to choose its format.
     */
    protected String getSchemaName() {
        if (!(super.getDataObject() instanceof SchemaConnectionDataObject)) {
            return getNameInternal();
        }
        final String s = ((SchemaConnectionDataObject)super.getDataObject()).getCachedSchemaName();
        return s == null ? getNameInternal() : s;
    }

    @Override
    public String getDisplayName() {
        return getNameInternal();
    }

    private String getNameInternal() {
        return getDataObject().getName();
    }

    @Override
    public boolean canRename() {
        // Renaming is allowed only while closed, that is, while the provider is still in its
        // initial state or no provider cookie is found.
        return getSchemaStatus() == SchemaStatus.CLOSED;
    }

    @Override
    public boolean canDestroy() {
        return true;
    }

    /**
     * Builds the context menu for the current status; null entries are separators. Local schemas
     * also get ZipLocalSchemaAction when closed or connected, and connected remote schemas
     * additionally get RenameDFSchemaAction.
     */
    public Action[] getActions(boolean context) {
        boolean local = false;
        final DataObject obj = super.getDataObject();
        if (obj instanceof SchemaConnectionDataObject) {
            // A schema counts as local only when the data object is a SchemaConnectionDataObject
            // of type LOCAL; anything else receives the remote lists.
            local = (((SchemaConnectionDataObject)obj).getSchemaType() == SchemaType.LOCAL);
        }
        switch (getSchemaStatus()) {
        case CLOSED:
            Action[] actionsClosed = local ? new Action[] {
                    SystemAction.get(ConnectSchemaAction.class),
                    SystemAction.get(DeleteSchemaAction.class),
                    SystemAction.get(RenameAction.class),
                    SystemAction.get(ZipLocalSchemaAction.class), 
                    null,
                    SystemAction.get(ValidateSchemaAction.class), 
                    SystemAction.get(EditSchemaConnectionSettingsAction.class)} : new Action[] {
                    SystemAction.get(ConnectSchemaAction.class), 
                    SystemAction.get(DeleteSchemaAction.class),
                    SystemAction.get(RenameAction.class), 
                    null,
                    SystemAction.get(ValidateSchemaAction.class), 
                    SystemAction.get(EditSchemaConnectionSettingsAction.class)};
            return actionsClosed;

        case IN_PROGRESS:
            return new Action[]{
                    SystemAction.get(ConnectSchemaAction.class), 
                    SystemAction.get(DisconnectSchemaAction.class), 
                    null,
                    SystemAction.get(EditSchemaConnectionSettingsAction.class)};

        case CONNECTED:
            Action[] actionsBefore = local ? new Action[] {
                    SystemAction.get(EditSchemaAction.class), 
                    null,
                    SystemAction.get(ConfigureSecurityAction.class), 
                    SystemAction.get(UpdatePasswordAction.class), 
                    null,
                    SystemAction.get(NewDFDataTreeAction.class), 
                    SystemAction.get(NewJChemEntityAction.class),
                    SystemAction.get(NewStandardEntityAction.class), 
                    SystemAction.get(NewSqlEntityAction.class),
                    SystemAction.get(NewPivotEntityAction.class),
                    SystemAction.get(NewWSEntityAction.class),
                    null} : new Action[] {
                    SystemAction.get(EditSchemaAction.class), 
                    SystemAction.get(RenameDFSchemaAction.class), 
                    null,
                    SystemAction.get(ConfigureSecurityAction.class), 
                    SystemAction.get(UpdatePasswordAction.class), 
                    null,
                    SystemAction.get(NewDFDataTreeAction.class), 
                    SystemAction.get(NewJChemEntityAction.class),
                    SystemAction.get(NewStandardEntityAction.class), 
                    SystemAction.get(NewSqlEntityAction.class),
                    SystemAction.get(NewPivotEntityAction.class),
                    SystemAction.get(NewWSEntityAction.class),
                    null };
            // A linked-list copy is needed because Arrays.asList has a fixed size. remove matches
            // because SystemAction.get returns the same shared instance that was put into the
            // array.
            if (!ENABLE_WS_ENTITY) {
            	List<Action> actions = Lists.newLinkedList(Arrays.asList(actionsBefore));
            	actions.remove(SystemAction.get(NewWSEntityAction.class));
            	actionsBefore = actions.toArray(new Action[actions.size()]);
            }
            Action[] actionsAfter = local ? new Action[] {
                    null,
                    SystemAction.get(DisconnectSchemaAction.class),
                    SystemAction.get(DeleteSchemaAction.class),
                    null,
                    SystemAction.get(ZipLocalSchemaAction.class), 
                    null,
                    SystemAction.get(ValidateSchemaAction.class), 
                    SystemAction.get(EditSchemaConnectionSettingsAction.class)} : new Action[] {
                    null, 
                    SystemAction.get(DisconnectSchemaAction.class),
                    SystemAction.get(DeleteSchemaAction.class),
                    null,
                    SystemAction.get(ValidateSchemaAction.class),
                    SystemAction.get(EditSchemaConnectionSettingsAction.class)};
            // Only the connected menu passes its fixed before and after groups through
            // IJCCoreUtils with the "ConnectedSchema" key; the other statuses return their arrays
            // directly.
            return IJCCoreUtils.loadActionsForNode("ConnectedSchema", actionsBefore, actionsAfter);

        default:
            // All three statuses return above, so this is reached only if a new status is added
            // without a case here.
            throw new IllegalStateException();
        }
    }

    @Override
    public Image getIcon(int type) {
        // The icon shows as valid only while connected; findIcon gives the same image for opened
        // and closed icons.
        return findIcon(getSchemaStatus().equals(SchemaStatus.CONNECTED), false, schemaCookie);
    }
    
    @Override
    public Image getOpenedIcon(int type) {
        return findIcon(getSchemaStatus().equals(SchemaStatus.CONNECTED), true, schemaCookie);
    }

    /**
     * Reads the provider from the data object's cookie. A schema in the state means connected. A
     * non-initial state without a schema means in progress, and this includes a failed attempt,
     * which getHtmlDisplayName marks as an error. An initial state or a missing cookie means
     * closed.
     */
    private SchemaStatus getSchemaStatus() {
        final SchemaProviderCookie cookie = getDataObject().getCookie(SchemaProviderCookie.class);
        if (cookie != null) {
            final DFSchemaProvider.State state = cookie.getSchemaProvider(false).getState();
            if (state.getSchema() != null) {
                return SchemaStatus.CONNECTED;
            } else if (!state.isInitial()) {
                return SchemaStatus.IN_PROGRESS;
            }
        }
        return SchemaStatus.CLOSED;
    }

    public static Image findIcon(boolean valid, boolean opened, SchemaProviderCookie schemaCookie) {
        return CommonImageUtilities.getSchemaIcon(schemaCookie.getSchemaType().getPermanentIndex(), valid, isShared(schemaCookie));
    }
    
    /**
     * A connection counts as shared when its file's parent folder is named exactly ".server"; for
     * example, a file inside ".server" gives true.
     */
    private static boolean isShared(SchemaProviderCookie schemaCookie) {
        return schemaCookie.getDataObject().getPrimaryFile().getParent().getNameExt().equals(".server");
    }

    /**
     * The node's own cookie set, which holds the ScriptParentCookie, is searched first; the data
     * object is asked only when that search finds nothing.
     */
    @Override
    public <T extends Node.Cookie> T getCookie(Class<T> type) {
        T retValue = super.getCookie(type);
        if (retValue == null) { 
            retValue = getDataObject().getCookie(type);
        }
        return retValue;
    }

    @Override
    public JComponent getCustomizer() {
        // The customizer is null unless the provider state already holds a schema.
        SchemaProviderCookie cookie = getDataObject().getCookie(SchemaProviderCookie.class);
        DFSchema schema = cookie.getSchemaProvider(true).getState().getSchema();
        return schema == null ? null : BeanUtils.findUICustomizer(schema);
    }

    /**
     * The tooltip is absent while closed. While in progress it shows the last state result
     * message. While connected it shows the login details for the schema.
     */
    public String getShortDescription() {
        final SchemaProviderCookie cake = getDataObject().getCookie(SchemaProviderCookie.class);
        switch (getSchemaStatus()) {
        case CLOSED:
            return null;
        case IN_PROGRESS:
            return cake != null ? NbBundle.getMessage(SchemaDataNode.class, "FMT_DetailConnectingInfo",
                    cake.getSchemaProvider(false).getLastStateResult().getMessage()) : null;
        case CONNECTED:
            if (cake != null) {
                DFSchema schema = cake.getSchemaProvider(false).getState().getSchema();
                return schema != null ? 
                        getDetailLoginInfo(schema) : null;
            }
            return null;
        default:
            throw new IllegalStateException();
        }
    }
    
    /**
     * The closed form shows only the display name. The in-progress form adds a status text that
     * changes to an error text when the last state result failed. The connected form adds the
     * current user name from the login service.
     */
    @Override public String getHtmlDisplayName() {
        SchemaProviderCookie cookie = getDataObject().getCookie(SchemaProviderCookie.class);
        switch (getSchemaStatus()) {
        case CLOSED:
            return NbBundle.getMessage(SchemaDataNode.class, "NAME_ConnectionNodeNameClosed", getDisplayName());
            
        case IN_PROGRESS:
            String msg = NbBundle.getMessage(SchemaDataNode.class, "NAME_ConnectionNode_InProgress");
            if (cookie != null && !cookie.getSchemaProvider(false).getLastStateResult().isSuccessful()) {
                msg = NbBundle.getMessage(SchemaDataNode.class, "NAME_ConnectionNode_Error");
            }
            return NbBundle.getMessage(SchemaDataNode.class, "NAME_ConnectionNodeNameInProgress", 
                    getDisplayName(), msg);
            
        case CONNECTED:
            msg = NbBundle.getMessage(SchemaDataNode.class, "NAME_ConnectionNode_Connected");
            if (cookie != null) {
                DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
                if (schema != null) {
                    IJCUserLoginService uls = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
                    msg = uls.whoAmI();
                }
            }
            String displayName = IJCCoreUtils.formatStringForHtmlOutput(getDisplayName());
            
            String cachedName = getSchemaName();
            // The format depends on whether the cached schema name matches the connection's own
            // name; for example, a connection named "Local" whose cached schema name is also
            // "Local" uses the first format.
            if (cachedName.equals(getNameInternal())) {
                return NbBundle.getMessage(SchemaDataNode.class, "NAME_ConnectionNodeNameConnected", 
                        displayName, msg, cachedName);    
            } else {
                return NbBundle.getMessage(SchemaDataNode.class, "NAME_ConnectionNodeNameConnected2", 
                        displayName, msg, cachedName);            
            }
        default:
            throw new IllegalStateException("Unexpected schema state");
        }
    }

    private static String getDetailLoginInfo(final DFSchema schema) {
        // On the event dispatch thread, the method runs itself again on REQUEST_PROCESSOR and
        // waits for the result, so the login-service calls run off that thread. The recursion
        // stops because the worker thread is not the event dispatch thread. Interruption or
        // failure is rethrown as a RuntimeException.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return REQUEST_PROCESSOR.submit(new Callable<String>() {
                    @Override public String call() throws Exception {
                        return getDetailLoginInfo(schema);
                    }
                }).get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
        IJCUserLoginService uls = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        final String userName = uls.whoAmI();
        DFUserLoginInfo loginInfo = uls.getLogin(userName);
        String loggedSince = getLoggedSince(loginInfo);
        // Admin mode is reported when the schema's lock is not permanent.
        boolean isAdminMode = !schema.getLockable().isLockedForever();
        
        // These three roles are always listed, in this order, each with yes or no; any other roles
        // the user holds are appended after them, marked yes.
        final ImmutableList<GrantedAuthority> topRoles = ImmutableList.of(Roles.ADMIN, Roles.EDIT_SCHEMA, Roles.EDIT_DATA);
        Set<String> myRoles = new HashSet<>(Lists.transform(Arrays.asList(uls.getMyRoles()), new Function<GrantedAuthority, String>() {
            @Override public String apply(final GrantedAuthority auth) {
                return auth.getAuthority();
            }
        }));
        final StringBuilder roles = new StringBuilder();
        for (GrantedAuthority role : topRoles) {
            // remove both tests membership and drops the role from the set, so the next loop lists
            // only the extra roles. Example: a user holding EDIT_DATA and one custom role gets
            // ADMIN no, EDIT_SCHEMA no, EDIT_DATA yes, then the custom role yes.
            boolean haveThisRole = myRoles.remove(role.getAuthority());
            Object[] params = { role.getAuthority(), getYesNoStr(haveThisRole) };
            roles.append(NbBundle.getMessage(SchemaDataNode.class,  "FMT_Role", params));
        }
        for (String role : myRoles) {
            roles.append(NbBundle.getMessage(SchemaDataNode.class,  "FMT_Role", role, getYesNoStr(true)));
        }
        Object[] params = { userName, getYesNoStr(isAdminMode), loggedSince, roles.toString() };
        return NbBundle.getMessage(SchemaDataNode.class, "FMT_DetailLoginInfo", params);
    }
    
    /**
     * Formats the session start as a short time and returns "?" when there is no login info or no
     * start time.
     */
    private static String getLoggedSince(DFUserLoginInfo loginInfo) {
        if (loginInfo != null) {
            final Date sessionStarted = loginInfo.getSessionStartedTime();
            if (sessionStarted != null) {
                return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(sessionStarted);
            }
        }
        return "?";
    }

    private static String getYesNoStr(boolean value) {
        return NbBundle.getMessage(SchemaDataNode.class, value ? "MSG_Yes" : "MSG_No");
    }
    
    /**
     * The listener is itself the weak reference to the node, so it never pins the node in memory.
     */
    private static class SchemaNameListener extends WeakReference<SchemaDataNode> implements PropertyChangeListener {
        public SchemaNameListener(SchemaDataNode referent) {
            super(referent);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            SchemaDataNode node = get();
            // Once the node has been collected, the listener removes itself from the data object
            // that fired the event.
            if (node == null) {
                ((DataObject)evt.getSource()).removePropertyChangeListener(this);
                
            } else {
                // Only changes to the cached schema name matter here, because getHtmlDisplayName
                // shows that name.
                if ("cachedSchemaName".equals(evt.getPropertyName())) {
                    node.fireDisplayNameChange(null, null);
                    node.fireShortDescriptionChange(null, null);
                }
            }
        }
    }
}
