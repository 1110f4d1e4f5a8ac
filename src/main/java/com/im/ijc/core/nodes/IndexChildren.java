/*
 * Supplies the child nodes that list one table's indexes, one IndexNode per DBIndexInfo key,
 * together with the Parent folder node that owns them. Keys are loaded when the children are first
 * shown. From then on, a model change listener reloads them whenever a change involves an index of
 * the same table, and removeNotify unregisters that listener. A null table gives an empty list.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.capabilities.DBIndexCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.tmp.ModelChangeListener;
import com.im.df.api.ddl.tmp.ModelChanges;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.NewIndexAction;
import com.im.ijc.core.api.ui.FKInfo;
import com.im.ijc.core.api.ui.IndexInfo;
import com.im.ijc.core.nodes.customizers.IndexesCustomizer;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public class IndexChildren extends ChildrenKeys<DBIndexInfo> {

    private final DFSchema schema;
    private SchemaQualifiedName table;
    private final DBIndexCapability dbIndexes;
    /**
     * Non-null only while registered with the schema's ModelChanges; this guards against
     * registering twice and tells removeNotify there is something to undo.
     */
    ModelChangeListener changeListener;

    public IndexChildren(DFSchema schema, SchemaQualifiedName tableName) {
        this.schema = schema;
        this.table = tableName;
        dbIndexes = DIFUtilities.findCapability(schema, DBIndexCapability.class);
    }

    @Override
    protected void addNotify() {
        super.addNotify();

        // Keys are loaded before the listener is attached, so the first display reflects the
        // current schema even if no change ever arrives.
        updateKeys();

        ModelChanges changes = DIFUtilities.findCapability(schema, ModelChanges.class);
        // Without a ModelChanges capability the list is loaded once and never refreshed.
        if (changes != null && changeListener == null) {
            changeListener = new ModelChangeListener() {

                public void operationChange(List<ModelChangeDescription> changes) {
                    for (ModelChangeDescription change : changes) {
                        DBIndexInfo index = null;
                        // The new item is preferred and the old one is the fallback, so a dropped
                        // index, whose new item is null, is still recognised.
                        Object item = change.getNewItem();
                        if (item == null) {
                            item = change.getOldItem();
                        }
                        if (item instanceof DBIndexInfo) {
                            index = (DBIndexInfo) item;
                        }

                        // Covers a change whose new item exists but is not an index while its old
                        // item is one.
                        if (index == null) {
                            item = change.getOldItem();
                            if (item instanceof DBIndexInfo) {
                                index = (DBIndexInfo) item;
                            }
                        }
                        if (index != null) {
                            // Matching uses schema plus table name, so index changes on other
                            // tables are ignored. A batch holding several matching changes reloads
                            // the keys once per change.
                            if (new SchemaQualifiedName(index.getTableSchema(), index.getTableName()).equals(table)) {
                                updateKeys();
                            }
                        }
                    }
                }
            };

            changes.addOperationChangeListener(changeListener);
        }
    }

    @Override
    protected void removeNotify() {
        if (changeListener != null) {
            // The capability is looked up again; the listener was only registered when it existed.
            ModelChanges changes = DIFUtilities.findCapability(schema, ModelChanges.class);
            changes.removeOperationChangeListener(changeListener);
            changeListener = null;
        }

        super.removeNotify();
    }

    /**
     * Reads the table's current index list through DBSchemaCapability on each call and passes it
     * to setKeysInEDT.
     */
    private void updateKeys() {
        List<DBIndexInfo> indexes;
        if (table == null) {
            indexes = Collections.emptyList();
        } else {
            DBSchemaCapability dbSchema = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
            DBTableInfo ti = dbSchema.getTableInfo(table);
            indexes = ti.getIndexInfo();
        }
        setKeysInEDT(indexes);
    }

    @Override
    protected Node[] createNodes(DBIndexInfo ii) {
        // Each key is wrapped with the schema and table so the node can resolve its table later.
        return new Node[]{
            new IndexNode(new IndexInfo(schema, table, ii))
        };
    }

    /**
     * Folder node that groups a table's indexes. It adds itself to its own cookie set so lookups
     * for the DatabaseCookie interfaces find it, and reports INDEX_PARENT. Its relationship,
     * index, key and column getters return null.
     */
    public static final class Parent extends AbstractNode implements DatabaseCookie.Metadata,
            DatabaseCookie.Structure {

        private TableChildren.TableInfo tableInfo;
        private DFSchema schema;
        private SchemaQualifiedName table;

        public Parent(DFSchema schema, SchemaQualifiedName tableName) {
            super(new IndexChildren(schema, tableName));

            this.table = tableName;
            this.schema = schema;

            setIconBaseWithExtension("com/im/ijc/core/resources/nodes/indexFolder.gif");
            setName(NbBundle.getMessage(IndexChildren.class, "NAME_IndexChildren_Parent"));

            getCookieSet().add(this);
        }

        @Override
        public DatabaseCookie.Type getNodeType() {
            return DatabaseCookie.Type.INDEX_PARENT;
        }

        @Override
        public DFRelationship getRelationship() {
            return null;
        }

        @Override
        public IndexInfo getIndex() {
            return null;
        }

        @Override
        public FKInfo getForeignKey() {
            return null;
        }

        @Override
        public FKInfo getReverseForeignKey() {
            return null;
        }

        @Override
        public Action[] getActions(boolean context) {
            return new Action[]{SystemAction.get(NewIndexAction.class)};
        }

        @Override
        public TableChildren.TableInfo getTableInfo() {
            // Built on first request and cached for later calls.
            if (tableInfo == null) {
                tableInfo = new TableChildren.TableInfo(schema, table);
            }
            return tableInfo;
        }

        @Override
        public ColumnChildren.ColumnInfo getColumnInfo() {
            return null;
        }

        @Override
        public Component getCustomizer() {
            return new IndexesCustomizer();
        }

        @Override
        public boolean canRename() {
            return false;
        }
    }
}
