package com.im.ijc.core.nodes.customizers;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * Panel that describes the foreign keys folder of a database table.
 */
public class ForeignKeyCustomizer extends JPanel {

    public ForeignKeyCustomizer() {
        initComponents();
        imageLabel.setIcon(ImageUtilities.loadImageIcon("com/im/ijc/core/resources/nodes/keys.png", false)); // NOI18N
        descriptionLabel.setText(NbBundle.getMessage(ForeignKeyCustomizer.class, "ForeignKeyCustomizer.descriptionLabel.text")); // NOI18N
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
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(imageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(descriptionLabel, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
                        .addContainerGap())
            );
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
