/*
 * Swing panel that uses a CardLayout to switch between three cards: a progress bar while loading,
 * a schema list with an autoconnect checkbox, and a failure message. setSchemas takes a map from
 * schema id to display name, fills the list with ids sorted by name and switches to the list card.
 * A cell renderer turns each id back into its name. Each selection change is announced as a
 * chosenSchema property change. The wait card is shown first because it is the first card added.
 */
package com.im.ijc.core.wizards.schema;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * The UI with a list of available schemas. 
 * Note that it is not aware of querying anything - schemas and the error
 * messages etc. are set via bean properties.
 */
class SelectSchemaVisualPanel extends JPanel {
    /**
     * Classpath resource for the icon drawn beside every schema row.
     */
    private static final String ICON = "com/im/ijc/core/resources/nodes/ConnectionLocal.png";
    /**
     * Card names. These must equal the names passed to add in initComponents.
     */
    private static final String WAIT_PANEL = "W";
    private static final String SELECT_PANEL = "S";
    private static final String FAILURE_PANEL = "F";
    
    /**
     * Maps ids to display names. Assigned by setSchemas and read by the sort comparator and the
     * cell renderer.
     */
    private Map<String, String> schemas;
    private CardLayout myLayout;

    private JCheckBox autoconnectCB;
    private JPanel failPanel;
    private JTextArea failureMessage;
    private JLabel jLabel3;
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextArea jTextArea2;
    private JLabel lblConnecting;
    private JLabel lblSchemaList;
    private JList schemaList;
    private JPanel selectPanel;
    private JPanel waitPanel;
    
    public SelectSchemaVisualPanel() {
        initComponents();
        // The cast works only because initComponents has already installed a CardLayout.
        myLayout = (CardLayout) getLayout();
        
        schemaList.setCellRenderer(new SchemaCellRenderer());
        schemaList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Old and new values are both null, so Component.firePropertyChange never treats
                // this as "no change" and the event always reaches listeners.
                firePropertyChange("chosenSchema", null, null);
            }
        });
    }
    
    public void setSchemaChangeEnabled(boolean enabled) {
        // Disabling blocks the user from changing the selection, while a programmatic preselection
        // still applies.
        schemaList.setEnabled(enabled);
    }
    
    public void setSchemas(Map<String, String> schemas) {
        // Assigned before sorting because the comparator reads this field, not the parameter.
        this.schemas = schemas;
        List<String> list = new ArrayList<String>(schemas.keySet());
        // Ids are ordered by display name, ignoring case. Example: {a1="beta", b2="Alpha"} sorts
        // to [b2, a1], because "Alpha" precedes "beta".
        Collections.sort(list, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                String displayName1 = SelectSchemaVisualPanel.this.schemas.get(o1);
                String displayName2 = SelectSchemaVisualPanel.this.schemas.get(o2);
                return displayName1.compareToIgnoreCase(displayName2);
            }
        });
        
        DefaultListModel model = new DefaultListModel();
        for (String s : list) {
            model.addElement(s);
        }
        schemaList.setModel(model);
        
        // With an empty map nothing is selected, so getSelectedSchema returns null.
        if (!model.isEmpty()) {
            schemaList.setSelectedValue(model.get(0), true);
        }
        // Switches from the wait card to the list, even when the list is empty.
        myLayout.show(SelectSchemaVisualPanel.this, SELECT_PANEL);
    }
    
    public void setSelectedSchema(String id) {
        if (schemaList.getModel().getSize() == 1) {
            // if one item, then select it, regardless the name.
            schemaList.setSelectedIndex(0);
        } else if (id != null) {
            // A null id keeps the first-row default chosen by setSchemas.
            schemaList.setSelectedValue(id, true);
        }
    }
    
    public String getSelectedSchema() {
        // Returns an id, because the model holds ids. Returns null when nothing is selected.
        return (String)schemaList.getSelectedValue();
    }
    
    public void showSchemas() {
        myLayout.show(SelectSchemaVisualPanel.this, SELECT_PANEL);
    }
    
    public void showProgress() {
        myLayout.show(SelectSchemaVisualPanel.this, WAIT_PANEL);
    }
    
    public void setConnectionFailure(Throwable failure) {
        // The caret moves to the start so a long message is shown from its first line.
        failureMessage.setText(failure.getLocalizedMessage());
        failureMessage.setCaretPosition(0);
        myLayout.show(SelectSchemaVisualPanel.this, FAILURE_PANEL);
    }
    
    public boolean isAutoconnect() {
        return autoconnectCB.isSelected();
    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        waitPanel = new JPanel();
        jProgressBar1 = new JProgressBar();
        lblConnecting = new JLabel();
        selectPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        schemaList = new JList<>();
        lblSchemaList = new JLabel();
        autoconnectCB = new JCheckBox();
        failPanel = new JPanel();
        jLabel3 = new JLabel();
        jScrollPane2 = new JScrollPane();
        failureMessage = new JTextArea();
        jTextArea2 = new JTextArea();

        // CardLayout shows the first card added, the wait panel, until a show call switches cards.
        setLayout(new CardLayout());

        // Indeterminate because loading reports no measurable progress.
        jProgressBar1.setIndeterminate(true);

        lblConnecting.setLabelFor(jProgressBar1);
        lblConnecting.setText(NbBundle.getMessage(SelectSchemaVisualPanel.class, "TEXT_ConnectingPleaseWait")); // NOI18N

        GroupLayout waitPanelLayout = new GroupLayout(waitPanel);
        waitPanel.setLayout(waitPanelLayout);
        // The progress bar starts at 388 pixels wide and stretches with the panel.
        waitPanelLayout.setHorizontalGroup(
            waitPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(waitPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(waitPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jProgressBar1, -1, 388, Short.MAX_VALUE)
                    .addComponent(lblConnecting))
                .addContainerGap())
        );
        waitPanelLayout.setVerticalGroup(
            waitPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(waitPanelLayout.createSequentialGroup()
                .addGap(25, 25, 25)
                .addComponent(lblConnecting)
                .addGap(24, 24, 24)
                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(222, Short.MAX_VALUE))
        );

        // This card name must match WAIT_PANEL. The select and fail cards below likewise match
        // SELECT_PANEL and FAILURE_PANEL.
        add(waitPanel, "W");

        jScrollPane1.setViewportView(schemaList);

        lblSchemaList.setLabelFor(schemaList);
        lblSchemaList.setText(NbBundle.getMessage(SelectSchemaVisualPanel.class, "LAB_SelectExistingSchema")); // NOI18N

        autoconnectCB.setText(NbBundle.getMessage(SelectSchemaVisualPanel.class, "LBL_SchemaSettings_Autoconnect")); // NOI18N

        GroupLayout selectPanelLayout = new GroupLayout(selectPanel);
        selectPanel.setLayout(selectPanelLayout);
        selectPanelLayout.setHorizontalGroup(
            selectPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(selectPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(selectPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(autoconnectCB)
                    .addComponent(jScrollPane1, -1, 388, Short.MAX_VALUE)
                    .addComponent(lblSchemaList))
                .addContainerGap())
        );
        // The list's scroll pane keeps a fixed 149-pixel height. The trailing gap, up to
        // Short.MAX_VALUE, takes any extra height.
        selectPanelLayout.setVerticalGroup(
            selectPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(selectPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblSchemaList)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(autoconnectCB)
                .addContainerGap(87, Short.MAX_VALUE))
        );

        add(selectPanel, "S");

        // The fail panel and its text areas take the outer panel's background so the text blends
        // with the panel.
        failPanel.setBackground(getBackground());

        jLabel3.setText(NbBundle.getMessage(SelectSchemaVisualPanel.class, "TEXT_DatabaseConnectionFailed")); // NOI18N

        jScrollPane2.setOpaque(false);

        failureMessage.setEditable(false);
        failureMessage.setBackground(getBackground());
        failureMessage.setColumns(20);
        // Word wrapping keeps long failure messages within the width, and the scroll pane takes
        // any extra lines.
        failureMessage.setLineWrap(true);
        failureMessage.setRows(5);
        failureMessage.setWrapStyleWord(true);
        jScrollPane2.setViewportView(failureMessage);

        jTextArea2.setBackground(getBackground());
        jTextArea2.setColumns(20);
        jTextArea2.setLineWrap(true);
        jTextArea2.setRows(3);
        jTextArea2.setText(NbBundle.getMessage(SelectSchemaVisualPanel.class, "TEXT_GoBackAndSelectAgain")); // NOI18N
        jTextArea2.setWrapStyleWord(true);

        GroupLayout failPanelLayout = new GroupLayout(failPanel);
        failPanel.setLayout(failPanelLayout);
        failPanelLayout.setHorizontalGroup(
            failPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, failPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(failPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane2, GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3, GroupLayout.Alignment.LEADING)
                    .addComponent(jTextArea2, GroupLayout.Alignment.LEADING))
                .addContainerGap())
        );
        failPanelLayout.setVerticalGroup(
            failPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(failPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 204, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextArea2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        add(failPanel, "F");
    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * Loaded once per class and shared by every rendered row.
     */
    private static final ImageIcon IMAGE_ICON = new ImageIcon(ImageUtilities.loadImage(ICON));
    
    private class SchemaCellRenderer extends DefaultListCellRenderer {
        public SchemaCellRenderer() {
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass supplies selection colours and the focus border, and only the text
            // and icon are replaced.
            JLabel retValue = (JLabel) super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
            
            // The model value is an id, so the label shows that id's display name from schemas.
            retValue.setText(schemas.get((String)value));
            retValue.setIcon(IMAGE_ICON);
            
            return retValue;
        }
        
    } // end of class SchemaCellRenderer
}
