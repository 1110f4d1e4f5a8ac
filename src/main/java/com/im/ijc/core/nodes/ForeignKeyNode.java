/*
 * Represents one foreign key of a table, either imported or exported, as a leaf node built from an
 * FKInfo. The constructor checks the key's direction to choose the node name, the localized
 * display name and the icon, then adds the node to its own cookie set so that a lookup for the
 * metadata cookie finds it. Of the metadata getters, only getForeignKey returns data, while the
 * relationship, index and reverse-key getters return null. The customizer is created on first
 * request and reused after that.
 */
package com.im.ijc.core.nodes;

import com.google.common.base.Joiner;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.actions.PromoteToRelationshipAction;
import com.im.ijc.core.api.ui.FKInfo;
import com.im.ijc.core.api.ui.IndexInfo;

import java.awt.Component;
import java.beans.Customizer;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

/**
 * Representation of a foreign key (imported or exported)
 *
 */
public class ForeignKeyNode extends AbstractNode implements DatabaseCookie.Metadata {

    private static final String ICON_BASE_IMPORTED = "com/im/ijc/core/resources/nodes/importedfk.png"; //NO18N
    private static final String ICON_BASE_EXPORTED = "com/im/ijc/core/resources/nodes/exportedfk.png"; //NO18N
    private final FKInfo info;
    private Customizer customizer;

    public ForeignKeyNode(DFSchema schema, FKInfo info) {
        super(Children.LEAF);

        this.info = info;
        if (info.isImported()) {
            initImportedKeyInfo();
        } else {
            initExportedKeyInfo();
        }

        // Registering the node itself lets a lookup for DatabaseCookie.Metadata on this node
        // return the node.
        getCookieSet().add(this);
    }

    /**
     * With no key name, the column names are used instead, so columns A and B give "[A, B]".
     */
    private String getName(String keyName, String[] colNames) {
        if (keyName != null) {
            return keyName;
        } else {
            return "[" + Joiner.on(", ").join(colNames) + "]";
        }
    }

    private void initImportedKeyInfo() {
        // Imported keys are named from the FK-side columns, and the display name adds the
        // referenced (primary key) table.
        setName(getName(info.getFkInfo().getFkName(), info.getFkInfo().getFkColumnNames()));
        setDisplayName(NbBundle.getMessage(ForeignKeyNode.class, "FMT_ImportedForeignKeyName", getName(), info.getFkInfo().getPkTableName()));
        setIconBaseWithExtension(ICON_BASE_IMPORTED);
    }

    private void initExportedKeyInfo() {
        // Exported keys are named from the PK-side columns, and the display name adds the
        // referencing (FK) table.
        setName(getName(info.getFkInfo().getFkName(), info.getFkInfo().getPkColumnNames()));
        setDisplayName(NbBundle.getMessage(ForeignKeyNode.class, "FMT_ExportedForeignKeyName", getName(), info.getFkInfo().getFkTableName()));
        setIconBaseWithExtension(ICON_BASE_EXPORTED);
    }

    @Override
    public DFRelationship getRelationship() {
        return null;
    }

    @Override
    public DatabaseCookie.Type getNodeType() {
        return DatabaseCookie.Type.FOREIGN_KEY;
    }

    @Override
    public IndexInfo getIndex() {
        return null;
    }

    @Override
    public FKInfo getForeignKey() {
        return info;
    }

    @Override
    public FKInfo getReverseForeignKey() {
        return null;
    }
    
    @Override
    public Action[] getActions(boolean context) {
        // The same single action is returned whatever the context flag is.
        return new Action[]{SystemAction.get(PromoteToRelationshipAction.class) };
    }
    
    @Override
    public Component getCustomizer() {
        // The customizer is created and bound to info only once, so later calls return that same
        // instance.
        if (customizer != null) {
            return (Component) customizer;
        }

        customizer = new FKInfoCustomizer();
        customizer.setObject(info);
        return (Component) customizer;
    }
    
    
    
}
