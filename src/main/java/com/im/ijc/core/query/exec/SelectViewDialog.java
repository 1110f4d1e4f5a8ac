/*
 * Picks a view of a data tree. selectView returns the sole view directly; otherwise it shows a
 * modal dialog with a list of the views and returns the user's choice, or null.
 * getAlreadyOpenedView looks through the tree's views for one whose top component is open,
 * preferring one that is showing.
 */
package com.im.ijc.core.query.exec;

import com.chemaxon.df.ui.util.DFObjectListCellRenderer;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.ui.DFItemTCRegistry;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

public final class SelectViewDialog extends JPanel {

    private DFDataTree tree;

    private SelectViewDialog(DFDataTree tree) {
        initComponents();
        this.tree = tree;
        // Fills the list in the order of the tree's views, drawn by the DFObjectListCellRenderer.
        viewsList.setListData(tree.getViews().getItems().toArray());
        viewsList.setCellRenderer(new DFObjectListCellRenderer());
        // The first view is preselected, so pressing OK without clicking returns it. With no views
        // the index is out of range, JList ignores it, and nothing is selected.
        viewsList.setSelectedIndex(0);
    }

// <editor-fold defaultstate="collapsed" desc="Generated Code">   
    private void initComponents() {

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        viewsList = new JList();

        // Keeps the dialog at least 200 by 50 pixels.
        setMinimumSize(new Dimension(200, 50));

        jLabel1.setText(NbBundle.getMessage(SelectViewDialog.class, "SelectViewDialog.jLabel1.text")); // NOI18N

        jScrollPane1.setViewportView(viewsList);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The list and label stretch across the width, starting at 258 pixels; the list also takes
        // any extra height, starting at 155 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE)
                    .addComponent(jLabel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 155, Short.MAX_VALUE)
                .addContainerGap())
        );

    }// </editor-fold>                        

    public static DFView selectView(DFDataTree tree) {
        List<DFView> views = tree.getViews().getItems();

        // A single view is returned without showing any dialog. Zero views still go to the dialog
        // branch, which returns null.
        if (views.size() == 1) {
            return views.get(0);
        } else {
            SelectViewDialog svd = new SelectViewDialog(tree);
            DialogDescriptor dd = new DialogDescriptor(svd, NbBundle.getMessage(SelectViewDialog.class, "LBL_SelectViewDialog"));
            Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
            dialog.pack();
            // DialogDescriptor dialogs are modal by default, so this call blocks until the user
            // closes the dialog, and the choice is read afterwards.
            dialog.setVisible(true);

            Object selectedValue = svd.viewsList.getSelectedValue();
            // Null is returned when nothing is selected or the dialog closed with anything but OK,
            // such as Cancel or closing the window.
            if (selectedValue == null || dd.getValue() != DialogDescriptor.OK_OPTION) {
                return null;
            }

            return (DFView) selectedValue;
        }
    }

    /**
     * @return the first opened view TC for the given {@link DFDataTree}.
     * The method prefers the currently shown TCs to the hidden ones.
     */
    public static AbstractViewTopComponent getAlreadyOpenedView(DFDataTree dataTree) {
        DFItemTCRegistry<DFView, AbstractViewTopComponent> viewRegistry = AbstractViewTopComponent.getViewRegistry();

        // Remembers the first open but hidden top component as a fallback in case no view is
        // showing.
        AbstractViewTopComponent tc, firstActivateTc = null;

        DFView view;
        DFContainer<DFView> views = dataTree.getViews();
        // Views are checked in container order. For example, with view A open but hidden and view
        // B showing, B is returned; if only A is open, A is returned; if none are open, null is
        // returned.
        for (DFView v : views.getItems()) {
            view = v;
            tc = viewRegistry.getIfOpened(view);
            if (tc != null) {
                if (tc.isShowing()) {
                    return tc;
                } else {
                    if (firstActivateTc == null) {
                        firstActivateTc = tc;
                    }
                }

            }
        }

        return firstActivateTc;
    }
// <editor-fold defaultstate="collapsed" desc="Generated Code">   
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JList viewsList;
    // End of variables declaration   
// </editor-fold>     
}
