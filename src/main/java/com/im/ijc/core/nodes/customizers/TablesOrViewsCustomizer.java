/*
 * A non-opaque panel for a DFSchema that shows a picture label and a description label, both with
 * default texts from the resource bundle. The constructor keeps the schema, builds the layout in
 * initComponents and then loads tablesOrViews.png into the image label. Callers can afterwards
 * replace the description with setDescription and store a table type and an empty-popup message
 * through setters; the shown code only stores these two values.
 */
package com.im.ijc.core.nodes.customizers;

import com.im.commons.db.ddl.DBTableInfo;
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

public class TablesOrViewsCustomizer extends JPanel {

    private DFSchema schema;
    /**
     * Stays TABLE until setSupportedType is called.
     */
    private DBTableInfo.Type supportedType = DBTableInfo.Type.TABLE;
    /**
     * Null until setEmptyPopupMessage is called.
     */
    private String emptyPopup;

    /**
     * Creates new form TablesOrViewsCustomizer
     */
    public TablesOrViewsCustomizer(DFSchema schema) {
        this.schema = schema;
        // Creates imageLabel, so it has to run before the icon is set on the next lines.
        initComponents();
        Image image = ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/tablesOrViews.png");
        imageLabel.setIcon(new ImageIcon(image));
    }

    public void setEmptyPopupMessage(String emptyPopup) {
        this.emptyPopup = emptyPopup;
    }

    /**
     * Replaces the TABLE default; a null argument is stored as is.
     */
    public void setSupportedType(DBTableInfo.Type supportedType) {
        this.supportedType = supportedType;
    }

    public void setPromoteExistingTableButtonLabel(String name) {
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        imageLabel = new JLabel();
        descriptionArea = new JLabel();

        // Transparent panel, so only the labels are drawn over the parent's background.
        setOpaque(false);

        imageLabel.setText(NbBundle.getMessage(TablesOrViewsCustomizer.class, "TablesOrViewsCustomizer.imageLabel.text")); // NOI18N
        imageLabel.setVerticalAlignment(SwingConstants.TOP);
        imageLabel.setMinimumSize(new Dimension(170, 340));
        imageLabel.setPreferredSize(new Dimension(170, 340));

        descriptionArea.setText(NbBundle.getMessage(TablesOrViewsCustomizer.class, "TablesOrViewsCustomizer.descriptionArea.text")); // NOI18N
        descriptionArea.setVerticalAlignment(SwingConstants.TOP);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The image column is fixed at its preferred width, then an 18 px gap; the description
        // column starts at 342 px and absorbs extra width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(imageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(descriptionArea, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
                        .addContainerGap())
            );
        // The description is placed 270 px down, and 270 + 178 = 448 matches the image label's
        // preferred height, so their bottoms align at preferred sizes.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(270, 270, 270)
                                .addComponent(descriptionArea, GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE))
                            .addComponent(imageLabel, GroupLayout.DEFAULT_SIZE, 448, Short.MAX_VALUE))
                        .addContainerGap())
            );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Replaces the bundle text set in initComponents; the html wrapper makes the JLabel render the
     * text as HTML and wrap it, and a null argument yields the text null by string concatenation.
     */
    public void setDescription(String description) {
        this.descriptionArea.setText("<html>"+description+"</html>");
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel descriptionArea;
    private JLabel imageLabel;
    // End of variables declaration//GEN-END:variables
}
