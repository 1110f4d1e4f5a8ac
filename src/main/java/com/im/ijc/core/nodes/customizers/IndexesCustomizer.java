/*
 * Shows the index folder icon and a localized description for a table's indexes folder, both fixed
 * at construction.
 */
package com.im.ijc.core.nodes.customizers;

import org.openide.util.NbBundle;

/**
 * Panel that describes the indexes folder of a database table.
 */
public class IndexesCustomizer extends FolderDescriptionPanel {

    public IndexesCustomizer() {
        super("com/im/ijc/core/resources/nodes/indexFolder.gif", // NOI18N
                NbBundle.getMessage(IndexesCustomizer.class, "IndexesCustomizer.descriptionLabel.text")); // NOI18N
    }
}
