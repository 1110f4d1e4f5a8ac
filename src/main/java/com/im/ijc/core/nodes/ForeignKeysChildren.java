/*
 * Supplies the children of the foreign keys parent node, with one ForeignKeyNode for each FKInfo
 * key. Keys are built from the table's imported and exported key lists by FKInfo.addInfos, sorted
 * ascending, and set through setKeysInEDT. Between addNotify and removeNotify, a weak listener on
 * the schema rebuilds the keys whenever the "relationships" property changes.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.ui.FKInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

/**
 * Children of {@code ForeignKeysParent} node. Display exported and imported keys
 */
public class ForeignKeysChildren extends ChildrenKeys<FKInfo> implements PropertyChangeListener {

    private final DFSchema schema;
    private final DBTableInfo tableInfo;
    private final List<DBForeignKeyInfo> importedFKs;
    private final List<DBForeignKeyInfo> exportedFKs;
    private PropertyChangeListener l;

    public ForeignKeysChildren(DFSchema schema, DBTableInfo tableInfo, List<DBForeignKeyInfo> importedFKs, List<DBForeignKeyInfo> exportedFKs) {
        this.schema = schema;
        this.tableInfo = tableInfo;
        this.importedFKs = importedFKs;
        this.exportedFKs = exportedFKs;
    }

    @Override
    protected Node[] createNodes(FKInfo info) {
        return new Node[]{new ForeignKeyNode(schema, info)};
    }

    private void refreshKeys() {
        List<FKInfo> infos = new ArrayList<FKInfo>();
        
        // addInfos fills the new list from both key lists, so each refresh starts from an empty
        // list rather than adding to old keys.
        FKInfo.addInfos(schema, infos, tableInfo, importedFKs, exportedFKs);

        Collections.sort(infos, FKInfo.COMPARATOR_ASCENDING );
        
        setKeysInEDT(infos);
    }
    
    @Override
    protected void addNotify() {
        super.addNotify();
        // The weak wrapper stops the schema from keeping these children alive, and l is kept so
        // removeNotify removes the same listener instance.
        l = WeakListeners.propertyChange(this, schema);
        schema.addPropertyChangeListener(l);
        // The keys are filled only after the listener is attached, so a relationship change from
        // then on also triggers a refresh.
        refreshKeys();
    }
    
    @Override
    protected void removeNotify() {
        schema.removePropertyChangeListener(l);
        super.removeNotify();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property other than "relationships" is ignored.
        String pn=evt.getPropertyName();
        if ("relationships".equals(pn))
            refreshKeys();
    }
}
