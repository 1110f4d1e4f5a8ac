/*
 * Static helpers for node code. One loads the default folder icon, open or closed. One promotes an
 * existing database table or view into an entity of a schema through the new-entity wizard. One
 * tests whether an entity is already built on a given table.
 */
package com.im.ijc.core.nodes;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.nodes.promotefields.PromoteFieldsWizardPanel;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Iterator;
import java.util.List;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public class NodeUtil {

    /**
     * Classpath resource paths, resolved by ImageUtilities.loadImage.
     */
    private static final String DEFAULT_FOLDER_ICON
        = "com/im/ijc/core/resources/nodes/defaultFolder.gif"; // NOI18N
    private static final String OPENED_DEFAULT_FOLDER_ICON
        = "com/im/ijc/core/resources/nodes/defaultFolderOpen.gif"; // NOI18N

    public static Image getFolderIcon(boolean opened) {
        return ImageUtilities.loadImage(
            opened ? OPENED_DEFAULT_FOLDER_ICON : DEFAULT_FOLDER_ICON);
    }

    /**
     * Filters the list returned by getNewTypes in place, keeping only types that add an existing
     * database item and accept this table. Each kept type is pre-filled with the table's qualified
     * name. If none remain, an error dialog is shown and null is returned. Otherwise the wizard
     * runs with a field promotion page at 800x600, and its new item is returned.
     */
    static DFEntity promoteViewOrTable(DFSchema schema, DBTableInfo tableInfo) {

        List<DFNewType<DFEntity>> newtypes
            = schema.getEntities().getNewTypes();

        Iterator<DFNewType<DFEntity>> it = newtypes.iterator();
        while (it.hasNext()) {
            DFNewType<DFEntity> nt = it.next();
            if (nt.isForAddingExistingItem() && nt.getOptions()
                    instanceof DFNewTypeWellKnownOptions.ExistingDBEntity) {
                DFNewTypeWellKnownOptions.ExistingDBEntity eOptions
                    = (DFNewTypeWellKnownOptions.ExistingDBEntity) nt.getOptions();
                if (!eOptions.acceptsTable(tableInfo)) {
                    it.remove();
                } else {
                    eOptions.setTableName(new SchemaQualifiedName(tableInfo));
                }
            } else {
                it.remove();
            }
        }

        if (newtypes.isEmpty()) {
            Dialogs.showError(NbBundle.getMessage(TableCustomizer.class,
                "Table_PromoteNotSupported"));
            return null;
        }

        PromoteFieldsWizardPanel panel = new PromoteFieldsWizardPanel();
        NewDFItemWizardIterator<DFEntity> createNewEntityWizard
                = IJCCoreUtils.createNewEntityWizard(schema, newtypes, true, true,
                panel, new Dimension(800, 600));
        return createNewEntityWizard.getNewItem();
    }

    /**
     * Compares schema-plus-table strings ignoring case, so a table whose name differs only in
     * letter case matches. Returns false when the entity has no DBEntityCapability or none of its
     * tables match.
     */
    static boolean isPromotedToEntity(SchemaQualifiedName table, DFEntity en) {
        DBEntityCapability dbEnt = DIFUtilities.findCapability(
                en, DBEntityCapability.class);
        if (dbEnt != null) {
            for (DBTableInfo info : dbEnt.getTableInfos()) {
                if (SchemaQualifiedName.schemaPlusTable(table.getSchema(), table.getTable())
                        .equalsIgnoreCase(SchemaQualifiedName.schemaPlusTable(info.getSchema(),
                        info.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

}
