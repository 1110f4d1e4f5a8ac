/*
 * Swing form for editing one favourite, made of a display name, an expression, a return type and a
 * popularity. setFavourite copies an existing CTFavourite into the fields, and getFavourite builds
 * a new one from them. It maps the type combo index through TYPES and the popularity index 0–4 to
 * 1–5. The approve button passed to the constructor is enabled by document listeners only while
 * both the name and the expression are non-empty.
 */
package com.im.ijc.core.options;

import com.im.commons.ui.beans.DocumentAdapter;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.util.CTFavourite;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.event.DocumentEvent;

import org.openide.util.NbBundle;

class CTFavouriteEditor extends javax.swing.JPanel {
    
    /**
     * TYPES and TYPES_NAMES are parallel arrays, because the same combo index picks the shown
     * label and the saved capability class. Reordering one without the other would store a
     * different type than the user picked.
     */
    @SuppressWarnings("rawtypes")
    private static final Class[] TYPES = new Class[] {
        DFFieldIntegerCapability.class,
        DFFieldFloatCapability.class,
        DFFieldTextCapability.class,
        DFFieldBooleanCapability.class
    };

    /**
     * The labels are read from the bundle once, when the class is loaded, in the same order as
     * TYPES.
     */
    private static final String[] TYPES_NAMES = new String[] { 
        NbBundle.getMessage(CTFavouriteEditor.class, "LBL_TypeInteger"),
        NbBundle.getMessage(CTFavouriteEditor.class, "LBL_TypeFloat"),
        NbBundle.getMessage(CTFavouriteEditor.class, "LBL_TypeText"),
        NbBundle.getMessage(CTFavouriteEditor.class, "LBL_TypeBoolean")
    };
    
    /**
     * The button is supplied by the caller; this panel only toggles its enabled state.
     */
    private javax.swing.JButton approveButton;

    public CTFavouriteEditor(JButton approveButton) {
        initComponents();
        // The button is assigned before any listener is attached, so updateValid never runs
        // against a null field.
        this.approveButton = approveButton;
        
        /*
         * listen for enablement
         */
        displayNameTF.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                // Each change reported through this adapter re-checks validity, so the button
                // tracks the name as it is typed.
                updateValid();
            }
        });
        // The expression needs its own listener, because validity depends on both fields and a
        // change to either one must re-check it.
        expressionTA.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                updateValid();
            }
        });
        
        // Combo indices 0–3 line up with TYPES indices 0–3, which setFavourite and getFavourite
        // rely on.
        returnTypeCombo.setModel(new DefaultComboBoxModel<>(TYPES_NAMES));
        
        // Builds the labels "1" to "5", then adds the max label to index 0 and the min label to
        // index 4. For example, index 0 reads "1 " plus the max text, so popularity 1 is the top
        // rank.
        String[] popularityModel = new String[5];
        for (int i=1; i<=5; i++) {
            popularityModel[i-1] = Integer.toString(i);
        }
        popularityModel[0] = popularityModel[0] + " " + NbBundle.getMessage(CTFavouriteEditor.class, "LBL_CTFavouritePopularityMax");
        popularityModel[popularityModel.length-1] = popularityModel[popularityModel.length-1] + " " + NbBundle.getMessage(CTFavouriteEditor.class, "LBL_CTFavouritePopularityMin");
        popularityCombo.setModel(new DefaultComboBoxModel<>(popularityModel));
    }
    
    /**
     * A field holding only spaces still counts as non-empty, so " " in both fields enables the
     * button.
     */
    private void updateValid() {
        boolean valid = (displayNameTF.getText().length() > 0) && (expressionTA.getText().length() > 0);
        approveButton.setEnabled(valid);
    }
    
    /**
     * Popularity p selects combo index p-1, so values 1–5 map to the five entries. A popularity of
     * 0 gives index -1, which clears the selection, while 6 or more makes setSelectedIndex throw
     * IllegalArgumentException.
     */
    public void setFavourite(CTFavourite favourite) {
        displayNameTF.setText(favourite.getDisplayName());
        expressionTA.setText(favourite.getExpression());
        popularityCombo.setSelectedIndex(favourite.getPopularity()-1);
        
        // Scans TYPES for the favourite's class. If no entry equals it, the combo keeps whatever
        // it showed before.
        for (int i=0; i<TYPES.length; i++) {
            if (TYPES[i].equals(favourite.getType())) {
                returnTypeCombo.setSelectedIndex(i);
            }
        }
    }

    /**
     * Always creates a new object rather than changing the one given to setFavourite. For example,
     * type index 2 gives TYPES[2], and popularity index 4 gives popularity 5.
     */
    public CTFavourite getFavourite() {
        return new CTFavourite(TYPES[returnTypeCombo.getSelectedIndex()], displayNameTF.getText(), expressionTA.getText(), popularityCombo.getSelectedIndex()+1);
    }
    
    /**
     * Creates the labels and inputs, then lays them out with GroupLayout as a label column beside
     * an input column. The rows are aligned on their text baselines.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        displayNameL = new javax.swing.JLabel();
        displayNameTF = new javax.swing.JTextField();
        returnTypeL = new javax.swing.JLabel();
        returnTypeCombo = new javax.swing.JComboBox<>();
        popularityL = new javax.swing.JLabel();
        popularityCombo = new javax.swing.JComboBox<>();
        expressionL = new javax.swing.JLabel();
        expressionScrollPane = new javax.swing.JScrollPane();
        expressionTA = new javax.swing.JTextArea();

        displayNameL.setText(org.openide.util.NbBundle.getMessage(CTFavouriteEditor.class, "LBL_TemplateName")); // NOI18N

        returnTypeL.setText(org.openide.util.NbBundle.getMessage(CTFavouriteEditor.class, "LBL_CTTemplateType")); // NOI18N

        popularityL.setText(org.openide.util.NbBundle.getMessage(CTFavouriteEditor.class, "LBL_Popularity")); // NOI18N

        expressionL.setText(org.openide.util.NbBundle.getMessage(CTFavouriteEditor.class, "LBL_CTTemplateExpression")); // NOI18N

        // These columns and rows only set the preferred size, and the vertical layout below fixes
        // the scroll pane's height at 111.
        expressionTA.setColumns(20);
        expressionTA.setRows(5);
        expressionScrollPane.setViewportView(expressionTA);

        // Each input has a preferred width of 258 and a maximum of Short.MAX_VALUE, so the input
        // column takes up extra width when the panel widens.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(returnTypeL)
                    .addComponent(displayNameL)
                    .addComponent(popularityL)
                    .addComponent(expressionL))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(expressionScrollPane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE)
                    .addComponent(displayNameTF, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE)
                    .addComponent(returnTypeCombo, javax.swing.GroupLayout.Alignment.LEADING, 0, 258, Short.MAX_VALUE)
                    .addComponent(popularityCombo, javax.swing.GroupLayout.Alignment.LEADING, 0, 258, Short.MAX_VALUE))
                .addContainerGap())
        );
        // There are four stacked rows. The expression row is aligned LEADING, so its label sits at
        // the top of the tall area, and the final flexible gap absorbs any spare height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(displayNameL)
                    .addComponent(displayNameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(returnTypeL)
                    .addComponent(returnTypeCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(popularityL)
                    .addComponent(popularityCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(expressionScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 111, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(expressionL))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }   
    
    private javax.swing.JLabel displayNameL;
    private javax.swing.JTextField displayNameTF;
    private javax.swing.JLabel expressionL;
    private javax.swing.JScrollPane expressionScrollPane;
    private javax.swing.JTextArea expressionTA;
    private javax.swing.JComboBox popularityCombo;
    private javax.swing.JLabel popularityL;
    private javax.swing.JComboBox returnTypeCombo;
    private javax.swing.JLabel returnTypeL;
}
