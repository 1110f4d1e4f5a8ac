/*
 * Shows the entities icon beside a localized description of the schema editor's root node, both
 * set once at construction.
 */
package com.im.ijc.core.nodes.customizers;

import org.openide.util.NbBundle;

/**
 * Panel that describes the root node of the schema editor and its folders.
 */
public class RootNodeCustomizer extends FolderDescriptionPanel {

    public RootNodeCustomizer() {
        super("com/im/ijc/core/resources/nodes/entities.png", // NOI18N
                NbBundle.getMessage(RootNodeCustomizer.class, "RootNodeCustomizer.descriptionLabel.text")); // NOI18N
    }
}
