/*
 * Shows the column icon beside a localized description for a table's columns folder; the panel
 * holds no state and needs nothing from the table.
 */
package com.im.ijc.core.nodes.customizers;

import org.openide.util.NbBundle;

/**
 * Panel that describes the columns folder of a database table: every column of the table, promoted to a field or not.
 */
public class ColumnsCustomizer extends FolderDescriptionPanel {

    public ColumnsCustomizer() {
        super("com/im/ijc/core/resources/nodes/column.gif", // NOI18N
                NbBundle.getMessage(ColumnsCustomizer.class, "ColumnsCustomizer.descriptionLabel.text")); // NOI18N
    }
}
