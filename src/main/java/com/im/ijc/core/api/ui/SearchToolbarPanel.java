/*
 * A toolbar with three sort buttons and a SearchField that drives an ItemSort and an ItemFilter,
 * and builds the ProxyNode root bound to them. Callers must run setCookies and either
 * setExpandableCookies or setExpansionOptions before getProxyNode, which checks all three. Each
 * document change in the search field sends the field's user text to the filter; while the
 * placeholder is shown the text sent is empty. Each sort button disables itself, enables the other
 * two and sets the matching sort type.
 */
package com.im.ijc.core.api.ui;

import com.google.common.base.Preconditions;
import com.im.commons.ui.beans.DocumentAdapter;

import java.awt.Insets;
import java.util.List;

import javax.swing.event.DocumentEvent;

import org.openide.explorer.view.TreeView;
import org.openide.nodes.Node;

public class SearchToolbarPanel extends javax.swing.JPanel {

    /**
     * Null until setCookies; sort and filter are always created together from the same cookie
     * list.
     */
    private ItemSort sort = null;
    private ItemFilter filter = null;
    /**
     * Null until setExpandableCookies or setExpansionOptions is called.
     */
    private ItemExpansionOptions expansionOptions = null;
    /**
     * Only the root from the latest getProxyNode call is kept.
     */
    private ProxyNode proxyNode = null;

    public SearchToolbarPanel() {
        initComponents();
        tieSearchFieldWithFormExplorer();
        jToolBar1.setMargin(new Insets(0,0,0,0));
    }

    /**
     * A proxy tree built earlier keeps the old sort and filter objects, while the search field
     * listener reads this field on each change and so feeds the new filter.
     */
    public void setCookies(List<Class<? extends Node.Cookie>> cookies) {
        sort = new ItemSort(cookies);
        filter = new ItemFilter(cookies);

    }

    public void setExpandableCookies(List<Class<? extends Node.Cookie>> cookies) {
        expansionOptions = new ItemExpansionOptions(cookies);
    }

    public void setExpansionOptions(ItemExpansionOptions expansionOptions) {
        this.expansionOptions = expansionOptions;
    }

    /**
     * Requires getProxyNode to have been called first, since proxyNode is null until then.
     */
    public void update() {
        proxyNode.updateNodes();
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message when any setup
     * call was skipped.
     */
    public Node getProxyNode(Node original, TreeView view) {
        Preconditions.checkNotNull(sort, "Panel was not properly initialized");
        Preconditions.checkNotNull(filter, "Panel was not properly initialized");
        Preconditions.checkNotNull(expansionOptions, "Panel was not properly initialized");
        // Every call builds a new root and replaces the one that update refreshes.
        proxyNode = new ProxyNode(original, view, sort, filter, expansionOptions);
        return proxyNode;
    }

    /**
     * Sets the text as if the user typed it, so the filter receives it.
     */
    public void setText(String string) {
        // Clearing the placeholder and then setting the text each fire the document listener, so
        // the filter ends up with string.
        searchField.setUserText(string);
    }

    /**
     * Runs after initComponents because searchField is created there; the filter must be set
     * through setCookies before the text first changes.
     */
    private void tieSearchFieldWithFormExplorer() {
        searchField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                // getUserText returns an empty string while the placeholder is shown, so restoring
                // the placeholder clears the filter.
                filter.setFilter(searchField.getUserText());
            }

            
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jToolBar1 = new javax.swing.JToolBar();
        sortAscB = new javax.swing.JButton();
        sortDescB = new javax.swing.JButton();
        sortNosortB = new javax.swing.JButton();
        searchField = new com.im.ijc.core.api.ui.SearchField();

        setLayout(new java.awt.BorderLayout());

        jToolBar1.setBorder(null);
        jToolBar1.setFloatable(false);

        sortAscB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/im/ijc/core/resources/sortasc.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(sortAscB, org.openide.util.NbBundle.getMessage(SearchToolbarPanel.class, "SearchToolbarPanel.sortAscB.text")); // NOI18N
        sortAscB.setToolTipText(org.openide.util.NbBundle.getMessage(SearchToolbarPanel.class, "SearchToolbarPanel.sortAscB.toolTipText")); // NOI18N
        // Non-focusable sort buttons leave keyboard focus in the search field, so its focusLost
        // handler does not restore the placeholder when a button is clicked.
        sortAscB.setFocusable(false);
        sortAscB.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        sortAscB.setMargin(new java.awt.Insets(0, 2, 0, 0));
        sortAscB.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        sortAscB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sortAscBActionPerformed(evt);
            }
        });
        jToolBar1.add(sortAscB);

        sortDescB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/im/ijc/core/resources/sortdesc.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(sortDescB, org.openide.util.NbBundle.getMessage(SearchToolbarPanel.class, "SearchToolbarPanel.sortDescB.text")); // NOI18N
        sortDescB.setToolTipText(org.openide.util.NbBundle.getMessage(SearchToolbarPanel.class, "SearchToolbarPanel.sortDescB.toolTipText")); // NOI18N
        sortDescB.setFocusable(false);
        sortDescB.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        sortDescB.setMargin(new java.awt.Insets(0, 0, 0, 0));
        sortDescB.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        sortDescB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sortDescBActionPerformed(evt);
            }
        });
        jToolBar1.add(sortDescB);

        sortNosortB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/im/ijc/core/resources/nosort.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(sortNosortB, org.openide.util.NbBundle.getMessage(SearchToolbarPanel.class, "SearchToolbarPanel.sortNosortB.text")); // NOI18N
        sortNosortB.setToolTipText(org.openide.util.NbBundle.getMessage(SearchToolbarPanel.class, "SearchToolbarPanel.sortNosortB.toolTipText")); // NOI18N
        sortNosortB.setFocusable(false);
        sortNosortB.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        sortNosortB.setMargin(new java.awt.Insets(0, 0, 0, 2));
        sortNosortB.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        sortNosortB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sortNosortBActionPerformed(evt);
            }
        });
        jToolBar1.add(sortNosortB);

        // Sets the field's preferred width in the toolbar.
        searchField.setColumns(20);
        jToolBar1.add(searchField);

        add(jToolBar1, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void sortAscBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sortAscBActionPerformed
        // At first all three buttons are enabled; after any click exactly one is disabled, marking
        // the active sort mode.
        sortAscB.setEnabled(false);
        sortDescB.setEnabled(true);
        sortNosortB.setEnabled(true);
        // A ProxyNodeChildren rebuilds its level when the sort fires the dataTreeSortType
        // property.
        sort.setSortType(ItemSort.SortType.ASC);

    }//GEN-LAST:event_sortAscBActionPerformed

    private void sortDescBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sortDescBActionPerformed
        sortAscB.setEnabled(true);
        sortDescB.setEnabled(false);
        sortNosortB.setEnabled(true);
        // Descending order.
        sort.setSortType(ItemSort.SortType.DESC);
    }//GEN-LAST:event_sortDescBActionPerformed

    private void sortNosortBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sortNosortBActionPerformed
        sortAscB.setEnabled(true);
        sortDescB.setEnabled(true);
        sortNosortB.setEnabled(false);
        // Unsorted mode, which leaves the original child order.
        sort.setSortType(ItemSort.SortType.UNSORTED);
    }//GEN-LAST:event_sortNosortBActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JToolBar jToolBar1;
    private com.im.ijc.core.api.ui.SearchField searchField;
    private javax.swing.JButton sortAscB;
    private javax.swing.JButton sortDescB;
    private javax.swing.JButton sortNosortB;
    // End of variables declaration//GEN-END:variables
}
