/*
 * Lays out an icon and a description label side by side with GroupLayout. Both are filled once
 * from the constructor's arguments. Subclasses pass only an icon resource path and a localized
 * text, and nothing changes afterwards.
 */
package com.im.ijc.core.nodes.customizers;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.openide.util.ImageUtilities;

/**
 * Panel that describes a folder node of the schema editor: its icon beside a text.
 */
class FolderDescriptionPanel extends JPanel {

    FolderDescriptionPanel(String iconPath, String description) {
        // The labels must exist before the icon and text are set, so the layout is built first.
        initComponents();
        // The path is a classpath resource, and false asks ImageUtilities not to look for a
        // localized variant of the icon.
        imageLabel.setIcon(ImageUtilities.loadImageIcon(iconPath, false));
        descriptionLabel.setText(description);
    }

    private void initComponents() {
        imageLabel = new JLabel();
        descriptionLabel = new JLabel();

        // Non-opaque, so the background of the enclosing container shows through.
        setOpaque(false);

        imageLabel.setVerticalAlignment(SwingConstants.TOP);
        imageLabel.setMinimumSize(new Dimension(32, 32));
        descriptionLabel.setVerticalAlignment(SwingConstants.TOP);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The icon keeps its preferred width, and 18 pixels separate it from the description. The
        // description starts from 342 pixels and takes all extra width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(imageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(descriptionLabel, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
                        .addContainerGap())
            );
        // Vertically both labels start at the top. Only the description stretches, from a
        // preferred 200 pixels.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(imageLabel)
                            .addComponent(descriptionLabel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                        .addContainerGap())
            );
    }

    private JLabel descriptionLabel;
    private JLabel imageLabel;
}
