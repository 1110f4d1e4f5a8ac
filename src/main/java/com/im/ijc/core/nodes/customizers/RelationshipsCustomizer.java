/*
 * Shows the relationships icon beside a localized description for an entity's relationships
 * folder; its icon comes from the actions resources.
 */
package com.im.ijc.core.nodes.customizers;

import org.openide.util.NbBundle;

/**
 * Panel that describes the relationships folder of an entity.
 */
public class RelationshipsCustomizer extends FolderDescriptionPanel {

    public RelationshipsCustomizer() {
        super("com/im/ijc/core/resources/actions/relationships.png", // NOI18N
                NbBundle.getMessage(RelationshipsCustomizer.class, "RelationshipsCustomizer.descriptionLabel.text")); // NOI18N
    }
}
