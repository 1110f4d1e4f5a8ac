/*
 * Builds the child nodes shown under a schema connection. Until the schema is ready, a single
 * placeholder key is shown: waiting, broken or closed. Once the schema is ready, the keys become
 * its data trees, plus one scripts key if the schema has scripts. addNotify shows the wait
 * placeholder and registers a SchemaListener with the provider. The listener's schemaReady
 * callback subscribes this object weakly to the schema's property changes, builds the real keys
 * and watches model changes. Its schemaStateChanged callback swaps placeholders.
 * createNodes(Object) turns each key into a SpecialNode, a ScriptsNode or a DataTreeNode.
 */
package com.im.ijc.core.ds;

import com.google.common.collect.Lists;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.tmp.ModelChangeListener;
import com.im.df.api.ddl.tmp.ModelChanges;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.ConnectSchemaAction;
import com.im.ijc.core.api.actions.DisconnectSchemaAction;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.SchemaStateCookie;
import com.im.ijc.core.nodes.DataTreeNode;
import com.im.ijc.core.nodes.ScriptsNode;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

public class SchemaChildren extends ChildrenKeys<Object> implements PropertyChangeListener {

    private final SchemaProviderCookie cake;

    /**
     * Created anew on every addNotify and passed to DIFUtilities.registerWhenSchemaReady.
     */
    private DIFUtilities.SchemaReadyRunnable schemaReady;

    /**
     * Set only when the ready schema offers the ModelChanges capability.
     */
    private ModelChangeListener changeListener;

    public SchemaChildren(SchemaProviderCookie cake) {
        this.cake = cake;
    }

    @Override
    protected Node[] createNodes(Object object) {
        // Placeholder keys each yield a single SpecialNode carrying the provider cookie.
        if (object instanceof SpecNodeKey) {
            return new Node[]{((SpecNodeKey) object).createNode(cake)};
        }

        // The scripts key reads the schema from the provider's current state rather than carrying
        // it in the key.
        if (ScriptsNode.CHILDREN_KEY.equals(object)) {
            return new Node[]{new ScriptsNode(cake.getSchemaProvider(false).getState().getSchema())};
        }

        // Any other key is cast to DFDataTree, since createNodes(DFSchema) adds only data trees
        // besides the scripts key.
        return new org.openide.nodes.Node[]{new DataTreeNode((DFDataTree) object)};
    }

    @Override
    protected void addNotify() {
        super.addNotify();
        // The waiting placeholder stays until the listener reports the schema ready or a state
        // change.
        setKeysInEDT(new Object[]{SpecNodeKey.WAIT});

        schemaReady = new SchemaListener();
        DFSchemaProvider provider = cake.getSchemaProvider(false);
        DIFUtilities.registerWhenSchemaReady(provider, schemaReady);
    }

    /**
     * Replaces all keys with the data trees in schema order, then the scripts key only if at least
     * one script exists. For example, two trees and no scripts give exactly two DataTreeNodes.
     */
    private void createNodes(DFSchema schmea) {
        List<Object> keys = Lists.newArrayList();
        keys.addAll(schmea.getDataTrees().getItems());
        if (!schmea.getScripts().getItems().isEmpty()) {
            keys.add(ScriptsNode.CHILDREN_KEY);
        }

        setKeysInEDT(keys);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        if ("valid".equals(propertyName)) {
            // Any change to "valid" shows the closed placeholder, whatever the new value is.
            setKeysInEDT(new Object[]{SpecNodeKey.CLOSED});
        } else if ("dataTrees".equals(propertyName) || "scripts".equals(propertyName)) {
            // Tree or script changes rebuild from the provider's current schema; a null schema
            // leaves the current keys as they are.
            DFSchema schema = cake.getSchemaProvider(false).getState().getSchema();
            if (schema != null) {
                createNodes(schema);
            }
        }
    }

    /**
     * ICONS and NAMES are indexed by ordinal, so this order must match theirs.
     */
    private static enum SpecNodeKey {
        WAIT, BROKEN, CLOSED;

        public SpecialNode createNode(SchemaProviderCookie cake) {
            return new SpecialNode(cake, this);
        }

    }

    private static class SpecialNode extends AbstractNode {

        private static final String ICON_BASE = "com/im/ijc/core/resources/nodes/";

        /**
         * For example, CLOSED has ordinal 2, so it gets "broken.png" and the message key
         * NAME_Schema_Closed.
         */
        private static final String[] ICONS = new String[]{
            "wait.png", "broken.png", "broken.png"
        };

        private static final String[] NAMES = new String[]{
            "NAME_Opening_Schema", "NAME_Schema_Broken", "NAME_Schema_Closed"
        };

        private final SchemaProviderCookie cake;

        private final SpecNodeKey key;

        public SpecialNode(SchemaProviderCookie cake, SpecNodeKey key) {
            super(Children.LEAF);

            this.cake = cake;
            this.key = key;
            // Lookups on a placeholder find the provider cookie and a SchemaStateCookie instance.
            getCookieSet().add(cake);
            getCookieSet().add(new SchemaStateCookie() {
            });

            setIconBaseWithExtension(ICON_BASE + ICONS[key.ordinal()]);
            setDisplayName(NbBundle.getMessage(SchemaChildren.class, NAMES[key.ordinal()]));
        }

        @Override
        public Action[] getActions(boolean context) {
            // WAIT offers nothing. BROKEN offers connect, plus disconnect when the provider state
            // is not initial. CLOSED offers connect only.
            switch (key) {
                case WAIT:
                    return new SystemAction[]{};
                case BROKEN:
                    return cake.getSchemaProvider(false).getState().isInitial()
                            ? new SystemAction[]{SystemAction.get(ConnectSchemaAction.class)}
                            : new SystemAction[]{SystemAction.get(ConnectSchemaAction.class),
                                SystemAction.get(DisconnectSchemaAction.class)};
                case CLOSED:
                    return new SystemAction[]{SystemAction.get(ConnectSchemaAction.class)};
                default:
                    throw new IllegalStateException("Unexpected key");
            }
        }

        @Override
        public Action getPreferredAction() {
            // The default action is connect, except while waiting.
            return key == SpecNodeKey.WAIT ? null : SystemAction.get(ConnectSchemaAction.class);
        }

        public SpecNodeKey getKey() {
            return key;
        }

    }

    private class SchemaListener extends DIFUtilities.SchemaReadyRunnable {

        @Override
        public void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema) {
            // Weak listener, so the schema's listener list does not keep this children object
            // reachable.
            PropertyChangeListener weakListener = WeakListeners.propertyChange(SchemaChildren.this, schema);
            schema.addPropertyChangeListener(weakListener);

            SchemaChildren.this.createNodes(schema);

            // ModelChanges is optional; without it no model change listener is registered.
            ModelChanges changes = DIFUtilities.findCapability(schema, ModelChanges.class);
            if (changes != null) {
                changeListener = new ModelChangeListener() {
                    @Override
                    public void operationChange(List<ModelChangeDescription> changes) {
                        for (ModelChangeDescription change : changes) {
                            // Acts only on updates of a schema item whose new item is a
                            // SchemaInfo. If its list of database schema names differs from the
                            // old one, an info dialog asks for a reconnect.
                            if (change.getMetaDataType() == ModelChangeDescription.MetaDataType.SCHEMA_ITEM
                                    && change.getChangeType() == ModelChangeDescription.ChangeType.UPDATE
                                    && change.getNewItem() instanceof SchemaInfo) {
                                SchemaInfo oldInfo = (SchemaInfo) change.getOldItem();
                                SchemaInfo newInfo = (SchemaInfo) change.getNewItem();
                                if (!DIFUtilities.safeEqualsLists(oldInfo.getDbSchemasNames(), newInfo.getDbSchemasNames())) {
                                    Dialogs.showInfo(NbBundle.getMessage(SchemaChildren.class, "MSG_Need_reconnect_schema"));
                                }
                            }
                        }
                    }
                };
                changes.addOperationChangeListener(changeListener);
            }
        }

        @Override
        public void schemaStateChanged(DFSchemaProvider.State oldState, DFSchemaProvider.State newState) {
            // On return to the initial state, shows BROKEN if the previous state failed, otherwise
            // CLOSED, including when there is no previous state.
            if (newState.isInitial()) {
                SchemaChildren.this.setKeysInEDT(new Object[]{oldState != null && !oldState.getResult().isSuccessful()
                    ? SpecNodeKey.BROKEN : SpecNodeKey.CLOSED});
            } else {
                // Otherwise a failed previous state shows BROKEN, a continuable new result shows
                // WAIT, and anything else leaves the keys unchanged.
                if (oldState != null && !oldState.getResult().isSuccessful()) {
                    SchemaChildren.this.setKeysInEDT(new Object[]{SpecNodeKey.BROKEN});
                } else if (newState.getResult().canContinue()) {
                    SchemaChildren.this.setKeysInEDT(new Object[]{SpecNodeKey.WAIT});
                }
            }
        }
    }
}
