/*
 * Builds the folder node that lists an entity's fields, with one FieldNode per field created
 * through FieldsChildren. The children listen weakly to the entity, its schema and the schema's
 * SchemaItemSort. When the fields or the sort type change, they rebuild their keys from
 * entity.getFields(), sorting alphabetically when that mode is set. The folder publishes an
 * EntityCookie, the schema's SchemaProviderCookie and an Index.Support. In alphabetical mode,
 * reorder offers to switch sorting off; in unsorted mode, it writes the new order back to the
 * entity under a lock on a background thread and then refreshes the keys.
 */
package com.im.ijc.core.ds;

import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.NewDFFieldCalculatedAction;
import com.im.ijc.core.api.actions.NewDFFieldChemTermsAction;
import com.im.ijc.core.api.actions.NewDFFieldStdAction;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.ui.ProxyNode;
import com.im.ijc.core.nodes.NotPromotedColumnsSubMenu;
import com.im.ijc.core.nodes.SchemaItemSort;
import com.im.ijc.core.nodes.customizers.FieldsCustomizer;

import java.awt.Component;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Index;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

/**
 * Node representing the "fields" folder.
 *
 */
public final class FieldsNode extends AbstractNode {

    /**
     * One image serves both the closed and the opened folder.
     */
    private static final Image FIELDS_FOLDER_ICON =
            ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/folder-fields.png"); //NOI18N

    private final Index.Support indexCookie;

    /**
     * Set once in the constructor and read by the actions and the customizer.
     */
    private DFEntity entity;

    /**
     * Gets the fields node of an entity node.
     *
     * @param entity entity instance; must not be null
     * @return Node instance
     */
    public static FieldsNode create(final DFEntity entity) {
        // The children are built first because the constructor takes the node's index cookie from
        // them.
        final FieldsChildren children = new FieldsChildren(entity);
        return new FieldsNode(children, entity);
    }

    /**
     * Private constructor.
     *
     * @param children subnodes
     * @param entity the entity whose fields are shown
     */
    private FieldsNode(final FieldsChildren children, final DFEntity entity) {
        super(children);
        this.entity = entity;
        getCookieSet().add(new EntityCookie() {

            @Override
            public DFEntity getItem() {
                return entity;
            }
        });

        // The schema is looked up from the entity, and its SchemaProviderCookie capability is
        // added so this folder answers that lookup too.
        final DFSchema schema = DFSchemas.find(entity);
        getCookieSet().add(
                DIFUtilities.findCapability(schema, SchemaProviderCookie.class));
        // The index support is created once and kept, so the same instance answers index lookups
        // for the node's lifetime.
        this.indexCookie = children.getIndexSupport();
        getCookieSet().add(this.indexCookie);
    }

    @Override
    public boolean canRename() {
        // folders can't be renamed
        return false;
    }

    /** {@inheritDoc}. */
    @Override
    public Image getIcon(final int type) {
        return FIELDS_FOLDER_ICON;
    }

    /** {@inheritDoc}. */
    @Override
    public Image getOpenedIcon(final int type) {
        return FIELDS_FOLDER_ICON;
    }

    /** {@inheritDoc}. */
    @Override
    public Action[] getActions(final boolean context) {
        final List<Action> actions = new ArrayList<Action>();
        actions.add(SystemAction.get(NewDFFieldStdAction.class));
        actions.add(SystemAction.get(NewDFFieldChemTermsAction.class));
        actions.add(SystemAction.get(NewDFFieldCalculatedAction.class));
        // After the three new-field actions comes a NotPromotedColumnsSubMenu built for this
        // entity.
        actions.add(new NotPromotedColumnsSubMenu(entity));
        return actions.toArray(new Action[actions.size()]);
    }

    /** {@inheritDoc}. */
    @Override
    public Component getCustomizer() {
        // A new customizer is built on every call.
        return new FieldsCustomizer(entity);
    }

    private static class FieldsChildren extends ChildrenKeys<DFField> {

        private final DFEntity entity;
        /**
         * Recreated on each addNotify and nulled on removeNotify; each listener compares itself
         * with these fields, so a stale instance still weakly registered ignores events.
         */
        private PropertyChangeListener listener;
        private final SchemaItemSort sort;
        private PropertyChangeListener sortListener;

        public FieldsChildren(final DFEntity entity) {
            this.entity = entity;
            // The sort settings are looked up once for the entity's schema and kept for the
            // lifetime of the children.
            this.sort = SchemaItemSort.getSchemaItemSort(entity.getSchema());
        }

        @Override
        protected void addNotify() {
            // Keys are loaded before any listener is attached, so the first display does not wait
            // for an event.
            initKeys();

            this.listener = new PropertyChangeListener() {

                /** {@inheritDoc}.
                 * @param evt
                 * */
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    // The identity check makes a listener from an earlier addNotify do nothing
                    // after removeNotify or after a newer one replaces it.
                    if (FieldsChildren.this.listener == this &&
                            "fields".equals(evt.getPropertyName())) { //NOI18N
                        initKeys();
                    }
                }
            };
            entity.addPropertyChangeListener(
                    WeakListeners.propertyChange(this.listener, entity));

            this.sortListener = new PropertyChangeListener() {

                /** {@inheritDoc}.
                 * @param evt
                 * */
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (FieldsChildren.this.sortListener == this &&
                            "sortType".equals(evt.getPropertyName())) { //NOI18N
                        initKeys();
                    }
                }
            };
            this.sort.addPropertyChangeListener(
                    WeakListeners.propertyChange(this.sortListener, this.sort));

            // The same listener is attached to the schema, so a fields event from the schema also
            // rebuilds the keys.
            entity.getSchema().addPropertyChangeListener(
                    WeakListeners.propertyChange(this.listener, entity.getSchema()));
        }

        @Override
        protected void removeNotify() {
            super.removeNotify();
            // Dropping the strong references lets the weak wrappers be cleared; until then the
            // identity checks keep them silent.
            this.listener = null;
            this.sortListener = null;
        }

        /** @param key index's key (a field)
         * @return  node to be displayed
         * @see org.openide.nodes.Children#createNodes(java.lang.Object)
         */
        @Override
        protected Node[] createNodes(final DFField key) {
            return new Node[]{new FieldNode(key)};
        }

        /**
         * Method called when we're supposed to initialize the sub-nodes that we represent. Set the keys, i.e. our children.
         */
        private void initKeys() {
            // The items are copied so sorting never touches the entity's own list; in unsorted
            // mode the stored order is kept, which is the order reorder writes.
            List<DFField> fields =
                    new ArrayList<DFField>(entity.getFields().getItems());
            // sort alphabetically if requested
            if (this.sort.getSortType() == SchemaItemSort.SortType.ALPHABETICALLY) {
                SchemaItemSort.sortDFItems(fields);
            }
            // Keys go through the EDT helper because initKeys is called from listeners and from
            // the background reorder task.
            setKeysInEDT(fields);
        }

        public Index.Support getIndexSupport() {
            return new FieldsIndex();
        }

        public final class FieldsIndex extends Index.Support {

            /** @return list of nodes
             * @see org.openide.nodes.Index#getNodes()
             */
            @Override
            public Node[] getNodes() {
                return FieldsChildren.this.getNodes();
            }

            /** @return number of nodes
             * @see org.openide.nodes.Index#getNodesCount()
             */
            @Override
            public int getNodesCount() {
                return FieldsChildren.this.getNodesCount();
            }

            /** seek in nodes for a node and return its index
             * @param node wanted node
             * @return index of found node or -1
             * @see org.openide.nodes.Index#indexOf(org.openide.nodes.Node)
             */
            @Override
            public int indexOf(final Node node) {
                // proxy nodes are looked up by their original node
                if (node instanceof ProxyNode) {
                    // A proxy is resolved to its original before searching, since the children
                    // hold the original FieldNodes.
                    final Node original =
                            ((ProxyNode) node).getOriginal();
                    return super.indexOf(original);
                }
                return super.indexOf(node);
            }

            /** Reorders the fields. When the fields are sorted alphabetically, offers to cancel the sorting instead.
             * @param order - the permutation
             * @see org.openide.nodes.Index#reorder(int[])
             */
            @Override
            public void reorder(final int[] order) {
                // In alphabetical mode a manual order would be overridden, so the user is only
                // asked whether to switch to unsorted; the permutation itself is discarded either
                // way.
                if (FieldsChildren.this.sort.getSortType() == SchemaItemSort.SortType.ALPHABETICALLY) {
                    final NotifyDescriptor nd =
                            new NotifyDescriptor.Confirmation(
                            NbBundle.getMessage(FieldsNode.class, "MSM_CancelSort"), //NOI18N
                            NotifyDescriptor.YES_NO_OPTION);

                    final Object ret =
                            DialogDisplayer.getDefault().notify(nd);
                    // Setting UNSORTED fires sortType, which makes sortListener rebuild the keys
                    // in stored order.
                    if (ret == NotifyDescriptor.YES_OPTION) {
                        FieldsChildren.this.sort.
                                setSortType(SchemaItemSort.SortType.UNSORTED);
                    }
                } else {
                    // The lock is obtained on the calling thread and released in the background
                    // task's finally block, so it covers the whole write.
                    final DFLock lock =
                            DIFUtilities.getLockable(
                            FieldsChildren.this.entity).obtainLock(
                            NbBundle.getMessage(FieldsChildren.class, "LOCK_FieldOrderUpdate")); //NOI18N
                    final DFEnvironmentRW env =
                            EnvUtils.createDefaultEnvironmentRW(
                            lock,
                            NbBundle.getMessage(FieldsChildren.class, "LBL_changingContainer"), //NOI18N
                            false);

                    RequestProcessor.getDefault().post(new Runnable() {

                        @Override
                        public void run() {
                            final List<DFField> fields =
                                    FieldsChildren.this.entity.getFields().
                                    getItems();
                            final DFField[] reorderedIds =
                                    new DFField[order.length];
                            // order[i] is the new position of the field now at position i; for
                            // fields [A,B,C] and order {2,0,1}, reorderedIds becomes [B,C,A].
                            for (int i = 0; i < order.length; i++) {
                                reorderedIds[order[i]] = fields.get(i);
                            }

                            final List<DFField> reorderedList =
                                    Lists.newLinkedList();
                            reorderedList.addAll(Arrays.asList(reorderedIds));
                            // initKeys runs only if setItemsOrder returns normally, while
                            // finishing the feedback and releasing the lock happen in every case.
                            try {
                                FieldsChildren.this.entity.getFields().
                                        setItemsOrder(
                                        reorderedList,
                                        env);
                                initKeys();
                            } finally {
                                env.getFeedback().finish();
                                lock.release();
                            }
                        }
                    });
                }
            }
        }
    }
}
