/*
 * Fills a read-only form for one database view from its node. The fields are created in
 * declaration order, which fixes their order on screen. The constructor then copies in the view's
 * name, its entity, its SQL text and its columns once, and nothing is refreshed afterwards.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.openide.util.NbBundle;

/**
 * Read-only view of a database view: its name (schema-qualified when the schema spans several
 * database schemas), the entity built on it, its SQL definition and its columns.
 */
public class DBViewCustomizer extends ReadOnlyInfoPanel {

    private final JTextField nameTF = addField(NbBundle.getMessage(DBViewCustomizer.class, "DBViewCustomizer.nameL.text")); // NOI18N
    private final JTextField entityTF = addField(TableCustomizer.label("TableCustomizer.entityL.text")); // NOI18N
    private final JTextArea sqlTA = addTextArea(NbBundle.getMessage(DBViewCustomizer.class, "DBViewCustomizer.sqlL.text")); // NOI18N
    private final JTable columnsTable = addTable(TableCustomizer.label("TableCustomizer.columnsL.text")); // NOI18N

    public DBViewCustomizer(DBViewInfoNode node, boolean multiSchema) {
        DBTableInfo viewInfo = node.getTableInfo();
        // With multiSchema the name includes the database schema, so views of the same name in
        // different database schemas can be told apart; otherwise the bare name is shown.
        nameTF.setText(multiSchema ? new SchemaQualifiedName(viewInfo).toString() : viewInfo.getName());
        DFEntity entity = node.getEntity();
        entityTF.setText(entity != null ? entity.getName()
                : TableCustomizer.label("TableCustomizer.notPromoted")); // NOI18N
        sqlTA.setText(viewInfo.getSQL());
        // setText leaves the caret at the end of the text, so it is moved back to show a long SQL
        // text from its first line.
        sqlTA.setCaretPosition(0);
        columnsTable.setModel(TableCustomizer.createColumnsModel(viewInfo));
    }
}
