/*
 * Builds the confirmation panel shown before deleting entities, fields or relationships. Each
 * factory method picks a Type whose bundle keys supply the question text, the label of the
 * database-drop checkbox and the dependency warning. The constructor works out which tables,
 * columns or constraints could be dropped and formats the texts. It then builds the Swing
 * components and sets their enabled and selected states. Callers read the user's decision through
 * isDeleteDbArtefacts after the dialog closes.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.util.DIFUtilities;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

import org.openide.util.NbBundle;

final class DeleteDFItemConfirmPanel extends JPanel {
    /**
     * These lines are shown in the list. When there are no dependencies they become one
     * placeholder line, so the list is never empty.
     */
    private String[] dependencies;
    private String questionLabelText;
    private String deleteAlsoDBColsLabel;
    private String warningLabelText;
    private JCheckBox deleteDBArtefactsCB;
    private JList dependenciesList;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JLabel questionL;
    private JLabel warningL;

    private enum Type {
        ENTITY("MSG_confirmDeleteEntity", "LBL_DeleteTables", "LBL_ItemsDependingOnEntity"),
        FIELD("MSG_confirmDeleteField", "LBL_DeleteColumns", "LBL_ItemsDependingOnField"),
        RELATIONSHIP("MSG_confirmDeleteRelationship", "LBL_DeleteConstraints", "LBL_ItemsDependingOnRelationship");

        /**
         * keys holds, in order, the bundle keys for the confirmation message, the checkbox label
         * and the warning label. The getters read indexes 0, 1 and 2.
         */
        private String[] keys;
        
        private Type(String... keys) {
            this.keys = keys;
        }

        public String getConfirmMsgKey() {
            return keys[0];
        }

        public String getDelMsgKey() {
            return keys[1];
        }

        public String getWarnMsgKey() {
            return keys[2];
        }
    }
    
    /**
     * items must be non-empty, because the question text takes the first item's name. The
     * label-text fields are filled before initComponents, which reads them.
     */
    private DeleteDFItemConfirmPanel(Type type, List<? extends DFItem> items, List<String> dependencies, boolean deleteDBArtefacts) {
        boolean noDependencies = dependencies.isEmpty();
        this.dependencies = noDependencies ? 
            new String[] { NbBundle.getMessage(DeleteDFItemConfirmPanel.class, "LBL_NoItemDependencies") } :
            dependencies.toArray(new String[dependencies.size()]);
        // The bundle message gets the item count as {0} and the first item's name as {1}.
        this.questionLabelText = NbBundle.getMessage(DeleteDFItemConfirmPanel.class, type.getConfirmMsgKey(), items.size(), items.get(0).getName());

        List<String> dbArtefacts = new ArrayList();
        // dbArtefacts collects the names of what can be dropped. One table or column that cannot
        // be dropped empties the list and ends the scan, which disables the checkbox for the whole
        // batch. Items without the capability are skipped and do not block the others.
        outer:
        for (DFItem item:items) {
            if (item instanceof DFEntity) {
                DBEntityCapability db = DIFUtilities.findCapability(item, DBEntityCapability.class);
                if (db == null) {
                    continue;
                }
                if (!db.canDrop()) {
                    dbArtefacts.clear();
                    // This break sits directly in the item loop, so it ends the whole scan.
                    break;
                }
                dbArtefacts.add(db.getTableName());

            } else if (item instanceof DFField) {
                DBFieldCapability db = DIFUtilities.findCapability(item, DBFieldCapability.class);
                if (db == null) {
                    continue;
                }
                for (DBFieldCapability.DBColumn col:db.getColumns()) {
                    if (col.canDrop()) {
                        dbArtefacts.add(col.getColumnName());
                    } else {
                        dbArtefacts.clear();
                        // The labelled break is needed: a plain break would only leave the column
                        // loop and keep scanning the remaining items.
                        break outer;
                    }
                }

            } else if (item instanceof DFRelationship) {
                DFRelationship rel = (DFRelationship)item;
                // The schema capability is found through the entity of the forward direction's
                // source field. Without it, or without the relationship capability, the
                // relationship adds nothing.
                DBSchemaCapability dbschema = DIFUtilities.findCapability(rel.getForward().getSrcField().getEntity().getSchema(), DBSchemaCapability.class);
                DBRelationshipCapability dbrel = DIFUtilities.findCapability(item, DBRelationshipCapability.class);
                if (dbrel == null || dbschema == null) {
                    continue;
                }
                // fk is read before the type test but is used only for relationships that are not
                // many-to-many. A null value there adds nothing.
                String fk = dbrel.getFkName().getTable();
                if (rel.getForward().getType() == DFRelationship.Type.MANY_TO_MANY) {
                    // Many-to-many relationships contribute their join table name instead of a
                    // foreign key.
                    DBRelationshipMtoN mton = DIFUtilities.findCapability(rel, DBRelationshipMtoN.class);
                    dbArtefacts.add(mton.getJoinTableName());
                } else {
                    if (fk != null) {
                        dbArtefacts.add(fk);
                    }
                }
            }
        }
        
        String delMsgKey = type.getDelMsgKey();
        String warnMsgKey = type.getWarnMsgKey();
        // The checkbox label gets the artefact count and the first name, or null when there are
        // none. For example, a single droppable table gives count 1 and that table's name.
        deleteAlsoDBColsLabel = NbBundle.getMessage(DeleteDFItemConfirmPanel.class, delMsgKey, dbArtefacts.size(), dbArtefacts.isEmpty() ? null : dbArtefacts.get(0));
        warningLabelText = NbBundle.getMessage(DeleteDFItemConfirmPanel.class, warnMsgKey, items.size());
        initComponents();
        // The checkbox is enabled only when something can be dropped. It is checked only when the
        // caller also asked for it, which overrides the unconditional selection made in
        // initComponents.
        deleteDBArtefactsCB.setEnabled(!dbArtefacts.isEmpty());
        deleteDBArtefactsCB.setSelected(!dbArtefacts.isEmpty()&&deleteDBArtefacts);
        // With no dependencies, the warning label and the placeholder list are greyed out.
        warningL.setEnabled(!noDependencies);
        dependenciesList.setEnabled(!noDependencies);
    }

    public static DeleteDFItemConfirmPanel createEntitiesConfirmPanel(List<? extends DFEntity> entities, List<String> dependencies, boolean deleteDbArtefacts) {
        return new DeleteDFItemConfirmPanel(Type.ENTITY, entities, dependencies, deleteDbArtefacts);
    }
    
    public static DeleteDFItemConfirmPanel createFieldsConfirmPanel(List<? extends DFField> fields, List<String> dependencies, boolean deleteDbArtefacts) {
        return new DeleteDFItemConfirmPanel(Type.FIELD, fields, dependencies, deleteDbArtefacts);
    }
    
    public static DeleteDFItemConfirmPanel createRelationshipConfirmPanel(List<? extends DFRelationship> rels, List<String> dependencies, boolean deleteDbArtefacts) {
        return new DeleteDFItemConfirmPanel(Type.RELATIONSHIP, rels, dependencies, deleteDbArtefacts);
    }

    public boolean isDeleteDbArtefacts() {
        // Returns false when nothing could be dropped, because the constructor leaves the checkbox
        // disabled and cleared in that case.
        return deleteDBArtefactsCB.isSelected();
    }

    private void initComponents() {
        questionL = new JLabel();
        jSeparator1 = new JSeparator();
        warningL = new JLabel();
        jScrollPane1 = new JScrollPane();
        // The list is built from the dependencies array, so the constructor must set that array
        // before calling this method.
        dependenciesList = new JList<String>(dependencies);
        deleteDBArtefactsCB = new JCheckBox();

        questionL.setText(questionLabelText);

        warningL.setText(warningLabelText);

        jScrollPane1.setViewportView(dependenciesList);

        // The constructor overwrites this default after initComponents returns.
        deleteDBArtefactsCB.setSelected(true);
        deleteDBArtefactsCB.setText(deleteAlsoDBColsLabel);
        // Border and margin are zeroed. The horizontal group indents the checkbox by a fixed
        // 10-pixel gap.
        deleteDBArtefactsCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        deleteDBArtefactsCB.setMargin(new Insets(0, 0, 0, 0));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, all components share one leading-aligned column between container gaps.
        // The separator and the scroll pane default to 497 pixels wide and can grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(deleteDBArtefactsCB))
                    .addComponent(questionL)
                    .addComponent(warningL)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the order is: question, checkbox, a 10-pixel separator, the warning, then the
        // dependency list. The list defaults to 176 pixels high and takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(questionL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteDBArtefactsCB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(warningL)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 176, Short.MAX_VALUE)
                .addContainerGap())
        );
    }
}
