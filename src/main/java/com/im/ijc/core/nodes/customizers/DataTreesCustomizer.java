/*
 * A non-opaque panel for a DFSchema that shows an icon label beside a top-aligned text label, both
 * texts taken from the resource bundle. The constructor stores the schema, builds and lays out the
 * labels in initComponents, and only then loads datatrees.png and sets it as the icon of the image
 * label.
 */
package com.im.ijc.core.nodes.customizers;

import com.im.df.api.ddl.DFSchema;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public class DataTreesCustomizer extends JPanel {

    private DFSchema schema;

    /**
     * Creates new form DataTreesCustomizer
     */
    public DataTreesCustomizer(DFSchema schema) {
        this.schema = schema;
        // initComponents must run first, because it creates imageLabel; calling setIcon before it
        // would hit a null field.
        initComponents();
        Image image = ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/datatrees.png");
        imageLabel.setIcon(new ImageIcon(image));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Both labels are created here, and initComponents is called only from the constructor, so
        // each panel gets exactly one pair.
        imageLabel = new JLabel();
        jLabel1 = new JLabel();

        // Not opaque, so the surrounding container's background shows through behind the labels.
        setOpaque(false);

        imageLabel.setText(NbBundle.getMessage(DataTreesCustomizer.class, "DataTreesCustomizer.imageLabel.text")); // NOI18N
        imageLabel.setVerticalAlignment(SwingConstants.TOP);
        // The 170 x 340 minimum and preferred sizes are what the layout below uses for the image
        // label's width.
        imageLabel.setMaximumSize(new Dimension(0, 200));
        imageLabel.setMinimumSize(new Dimension(170, 340));
        imageLabel.setPreferredSize(new Dimension(170, 340));

        jLabel1.setText(NbBundle.getMessage(DataTreesCustomizer.class, "DataTreesCustomizer.jLabel1.text")); // NOI18N
        jLabel1.setVerticalAlignment(SwingConstants.TOP);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally the image label is held at its preferred width (min and max are both
        // PREFERRED_SIZE), followed by an 18 px gap; the text label starts at 272 px and takes all
        // remaining width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(imageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
                        .addContainerGap())
            );
        // Vertically the text label starts 9 px lower, and 9 + 466 = 475 matches the image label's
        // preferred height, so both bottoms line up at their preferred sizes.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(9, 9, 9)
                                .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE))
                            .addComponent(imageLabel, GroupLayout.DEFAULT_SIZE, 475, Short.MAX_VALUE))
                        .addContainerGap())
            );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel imageLabel;
    private JLabel jLabel1;
    // End of variables declaration//GEN-END:variables
}
