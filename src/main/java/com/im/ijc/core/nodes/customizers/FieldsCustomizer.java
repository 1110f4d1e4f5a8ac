/*
 * Shows the fields icon beside a localized text that takes the entity's name as its first message
 * argument; the name is read once, at construction.
 */
package com.im.ijc.core.nodes.customizers;

import com.im.df.api.ddl.DFEntity;

import org.openide.util.NbBundle;

/**
 * Panel that describes the fields folder of an entity; the text names the entity.
 */
public class FieldsCustomizer extends FolderDescriptionPanel {

    public FieldsCustomizer(DFEntity entity) {
        super("com/im/ijc/core/resources/nodes/folder-fields.png", // NOI18N
                NbBundle.getMessage(FieldsCustomizer.class, "FieldsCustomizer.descriptionLabel.text", entity.getName())); // NOI18N
    }
}
