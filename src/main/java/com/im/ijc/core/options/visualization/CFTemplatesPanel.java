/*
 * Lets the user edit a working copy of the conditional-formatting bin set templates, which is
 * written back only when the options are stored. load() clones the templates from
 * CFTemplateManager, attaches a listener that reports each change to the controller, and fills the
 * list. store() hands the copy back to the manager. The Add, Edit, Remove and double-click actions
 * change the classifier and then rebuild the list model from classifier.getBinSets().
 * updateBinSetDetails then brings the buttons and the HTML preview into line with the selection.
 * load() must run before any button action, because classifier is null until then.
 */
package com.im.ijc.core.options.visualization;

import com.im.ijc.cf.api.CFBinSet;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.difbridge.api.templatemanager.CFTemplateManager;
import com.im.ijc.cf.difbridge.api.ui.BinSetPanel;
import com.im.ijc.cf.difbridge.api.ui.ConditionalFormattingRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Panel displaying CF templates allowing editing and creating new ones.
 */
final class CFTemplatesPanel extends JPanel {
    
    /**
     * Receives changed() each time the working classifier fires a change, so the options dialog
     * learns of unsaved edits.
     */
    private final CFTemplatesOptionsPanelController controller;
    /**
     * Working copy cloned in load(). It is null before the first load and is replaced on every
     * later load.
     */
    private CFClassifier classifier;
    /**
     * Created once so that load() can remove this same instance from the old copy before adding it
     * to the new one.
     */
    private ChangeListener classifierListener;
    
    // Variables declaration - do not modify                     
    private JButton addBinSetButton;
    private JPanel binSetPanel;
    private JEditorPane binSetPreviewEditor;
    private JPanel binSetPreviewPanel;
    private JScrollPane binSetPreviewSP;
    private JList binSetsList;
    private JScrollPane binSetsSP;
    private JButton editBinSetButton;
    private JButton removeBinSetButton;
    // End of variables declaration

    /**
     * Creates new panel.
     */
    CFTemplatesPanel(CFTemplatesOptionsPanelController controller) {
        this.controller = controller;
        initComponents();
        binSetsList.setCellRenderer(new ConditionalFormattingRenderer(true));
        // Every selection change, whether from the user or from setSelectedValue during a rebuild,
        // refreshes the buttons and the preview.
        binSetsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateBinSetDetails();
            }
        });
        classifierListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                controller.changed();
            }
        };
    }
    
    /**
     * Edit and Remove are enabled only while a row is selected. With no selection the preview is
     * emptied; otherwise it shows the selected bin set's getAsHTML() output.
     */
    private void updateBinSetDetails() {
        boolean isSel = binSetsList.getSelectedIndex() != -1;
        editBinSetButton.setEnabled(isSel);
        removeBinSetButton.setEnabled(isSel);
        binSetPreviewEditor.setText(isSel ? 
            (((CFBinSet) binSetsList.getSelectedValue()).getAsHTML()) : "");
        // Moves the caret to the start after replacing the text, so the preview opens at the top
        // of long content.
        binSetPreviewEditor.setCaretPosition(0);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        binSetPanel = new JPanel();
        binSetsSP = new JScrollPane();
        binSetsList = new JList();
        editBinSetButton = new JButton();
        addBinSetButton = new JButton();
        removeBinSetButton = new JButton();
        binSetPreviewPanel = new JPanel();
        binSetPreviewSP = new JScrollPane();
        binSetPreviewEditor = new JEditorPane();

        binSetPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CFTemplatesPanel.class, "LBL_TypeOfFormattingTitle"))); // NOI18N
        binSetPanel.setOpaque(false);

        // Single selection matches the rest of the panel, which acts only on getSelectedValue().
        binSetsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        binSetsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                binSetsListMouseClicked(evt);
            }
        });
        binSetsSP.setViewportView(binSetsList);

        Mnemonics.setLocalizedText(editBinSetButton, org.openide.util.NbBundle.getMessage(CFTemplatesPanel.class, "CFTemplatesPanel.editBinSetButton.text")); // NOI18N
        editBinSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editBinSetButtonActionPerformed(evt);
            }
        });

        addBinSetButton.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/core/resources/add.png"))); // NOI18N
        Mnemonics.setLocalizedText(addBinSetButton, NbBundle.getMessage(CFTemplatesPanel.class, "LBL_Add")); // NOI18N
        addBinSetButton.setMinimumSize(new Dimension(20, 20));
        addBinSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addBinSetButtonActionPerformed(evt);
            }
        });

        removeBinSetButton.setIcon(new ImageIcon(getClass().getResource("/com/im/ijc/core/resources/remove.png"))); // NOI18N
        Mnemonics.setLocalizedText(removeBinSetButton, NbBundle.getMessage(CFTemplatesPanel.class, "LBL_Remove")); // NOI18N
        removeBinSetButton.setMinimumSize(new Dimension(20, 20));
        removeBinSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeBinSetButtonActionPerformed(evt);
            }
        });

        binSetPreviewPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CFTemplatesPanel.class, "LBL_BinSetPreview")));
        binSetPreviewPanel.setOpaque(false);
        binSetPreviewPanel.setLayout(new BorderLayout());

        // The preview shows getAsHTML() output, so this bundle value decides whether that text is
        // rendered as markup or shown as plain text.
        binSetPreviewEditor.setContentType(NbBundle.getMessage(CFTemplatesPanel.class, "CFTemplatesPanel.binSetPreviewEditor.contentType")); // NOI18N
        binSetPreviewEditor.setEditable(false);
        binSetPreviewSP.setViewportView(binSetPreviewEditor);

        binSetPreviewPanel.add(binSetPreviewSP, BorderLayout.CENTER);

        GroupLayout binSetPanelLayout = new GroupLayout(binSetPanel);
        binSetPanel.setLayout(binSetPanelLayout);
        binSetPanelLayout.setHorizontalGroup(
            binSetPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(binSetPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(binSetPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(binSetPanelLayout.createSequentialGroup()
                        .addComponent(addBinSetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(removeBinSetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(editBinSetButton))
                    .addGroup(binSetPanelLayout.createSequentialGroup()
                        .addComponent(binSetsSP, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(binSetPreviewPanel, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        binSetPanelLayout.setVerticalGroup(
            binSetPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(binSetPanelLayout.createSequentialGroup()
                .addGroup(binSetPanelLayout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(binSetPreviewPanel, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE)
                    .addGroup(Alignment.LEADING, binSetPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(binSetsSP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(binSetPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(addBinSetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGroup(binSetPanelLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(removeBinSetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(editBinSetButton)))
                )
            );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(binSetPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(binSetPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(33, Short.MAX_VALUE))
        );
    }// </editor-fold>

    private void editBinSetButtonActionPerformed(ActionEvent evt) {
        editSelectedBinSet();
    }

    /**
     * The bin set is added to the classifier under a localized default name before the dialog
     * opens. If the create dialog is not confirmed, openBinSetDialog removes it again.
     */
    private void addBinSetButtonActionPerformed(ActionEvent evt) {
        String defaultName = NbBundle.getMessage(CFTemplatesPanel.class, "NAME_DefaultBinSetTemplateName"); // NOI18N
        CFBinSet binSet = classifier.addBinSet(defaultName);
        openBinSetDialog(binSet, true);
    }

    /**
     * After removal the list is rebuilt with nothing selected. This disables Edit and Remove and
     * clears the preview.
     */
    private void removeBinSetButtonActionPerformed(ActionEvent evt) {
        CFBinSet bs = (CFBinSet) binSetsList.getSelectedValue();
        if (bs != null) {
            classifier.removeBinSet(bs);
        }
        updateBinSetListFromClassifier(null);
    }

    private void binSetsListMouseClicked(MouseEvent evt) {
        // Only a left-button double click opens the editor; a single click just selects.
        if ((evt.getClickCount() == 2) && (evt.getButton() == MouseEvent.BUTTON1)) {
            editSelectedBinSet();
        }
    }
    
    private void editSelectedBinSet() {
        CFBinSet bs = (CFBinSet) binSetsList.getSelectedValue();
        if (bs != null) {
            openBinSetDialog(bs, false);
        }
    }

    /**
     * createOrEdit true means create mode: the dialog offers a Create button and Cancel. Any
     * result other than the Create button, including closing the window, deletes the new bin set.
     * Edit mode offers only Close and ignores the result. Both modes finish by rebuilding the list
     * and selecting binSetToEdit.
     */
    private void openBinSetDialog(CFBinSet binSetToEdit, boolean createOrEdit) {
        String dialogTitle = NbBundle.getMessage(CFTemplatesPanel.class, 
            (createOrEdit ? "TIT_CreateBinSetTemplate" : "TIT_EditBinSetTemplate"));
        BinSetPanel panel = new BinSetPanel();
        panel.setBinSet(binSetToEdit);
        DialogDescriptor dd = new DialogDescriptor(panel, dialogTitle);
        // Modal, so notify() blocks until the dialog closes and the result is checked only after
        // the user is done.
        dd.setModal(true);
        dd.setLeaf(true);
        if (createOrEdit) {
            JButton okButton = new JButton(NbBundle.getMessage(CFTemplatesPanel.class, "LBL_CreateBinSetTemplate"));
            dd.setOptions(new Object[] {okButton, DialogDescriptor.CANCEL_OPTION});
            dd.setValue(okButton);
            panel.setApproveButtons(new JButton[] { okButton });
            Object ret = DialogDisplayer.getDefault().notify(dd);
            if (ret != okButton) {
                classifier.removeBinSet(binSetToEdit);
                // The list model has not been rebuilt since Add, so the new bin set is not in it.
                // This yields the row that was selected before Add was pressed, or null, and that
                // row is reselected.
                binSetToEdit = (CFBinSet) binSetsList.getSelectedValue();
            }
        } else {
            JButton closeButton = new JButton(NbBundle.getMessage(CFTemplatesPanel.class, "LBL_Close"));
            dd.setOptions(new Object[] {closeButton});
            dd.setValue(closeButton);
            DialogDisplayer.getDefault().notify(dd);
        }
        updateBinSetListFromClassifier(binSetToEdit);
    }

    /**
     * Builds a fresh model in classifier order instead of patching the old one. selectThis is
     * selected and scrolled into view when the rebuilt model holds it.
     */
    private void updateBinSetListFromClassifier(CFBinSet selectThis) {
        List<CFBinSet> binSets = classifier.getBinSets();
        DefaultListModel binsModel = new DefaultListModel();
        for (CFBinSet bs : binSets) {
            binsModel.addElement(bs);
        }
        binSetsList.setModel(binsModel);
        if (selectThis != null) {
            binSetsList.setSelectedValue(selectThis, true);
        }
        // Called explicitly because replacing the model does not necessarily fire a selection
        // event, and the buttons and preview must match the new contents.
        updateBinSetDetails();
    }

    /**
     * Detaching from the previous copy stops edits to a discarded copy from marking the options as
     * changed. Cloning keeps the manager's templates untouched until store().
     */
    void load() {
        if (classifier != null) {
            classifier.removeChangeListener(classifierListener);
        }
        classifier = CFTemplateManager.getDefault().getTemplates().clone();
        classifier.addChangeListener(classifierListener);
        updateBinSetListFromClassifier(null);
    }
    
    /**
     * Passes the working copy itself to the manager. The panel keeps editing that same object
     * until the next load() replaces it.
     */
    void store() {
        CFTemplateManager.getDefault().setTemplates(classifier);
    }
    
    /**
     * There are no validation rules, so every state can be stored.
     */
    boolean valid() {
        return true;
    }
    
}
