/*
 * Shows the keys icon beside a localized description for a table's foreign keys folder; both are
 * fixed at construction.
 */
package com.im.ijc.core.nodes.customizers;

import org.openide.util.NbBundle;

/**
 * Panel that describes the foreign keys folder of a database table.
 */
public class ForeignKeyCustomizer extends FolderDescriptionPanel {

    public ForeignKeyCustomizer() {
        super("com/im/ijc/core/resources/nodes/keys.png", // NOI18N
                NbBundle.getMessage(ForeignKeyCustomizer.class, "ForeignKeyCustomizer.descriptionLabel.text")); // NOI18N
    }
}
