/*
 * Groups a table's foreign keys under one node whose children are a ForeignKeysChildren built from
 * the same schema, table and key lists. The node registers itself as a DatabaseCookie of type
 * FK_PARENT.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.nodes.customizers.ForeignKeyCustomizer;

import java.awt.Component;
import java.util.List;

import org.openide.nodes.AbstractNode;
import org.openide.util.NbBundle;

/**
 * Simple foreign keys parent node
 *
 */
public class ForeignKeysParent extends AbstractNode implements DatabaseCookie {

    public ForeignKeysParent(DFSchema schema, DBTableInfo tableInfo, List<DBForeignKeyInfo> importedFKs, List<DBForeignKeyInfo> exportedFKs) {
        super(new ForeignKeysChildren(schema, tableInfo, importedFKs, exportedFKs));

        // The programmatic name is fixed, and only the display name comes from the resource
        // bundle.
        setName("ForeignKeys"); //No18n
        setDisplayName(NbBundle.getMessage(ForeignKeysParent.class, "NAME_ForeignKeys"));
        getCookieSet().add( this );
        setIconBaseWithExtension("/com/im/ijc/core/resources/nodes/keys.png");
    }

    @Override
    public DatabaseCookie.Type getNodeType() {
        return DatabaseCookie.Type.FK_PARENT;
    }
    
    @Override
    public Component getCustomizer() {
        // A new customizer is created on every call, unlike ForeignKeyNode, which keeps its first
        // one.
        return new ForeignKeyCustomizer();
    }
    
}
