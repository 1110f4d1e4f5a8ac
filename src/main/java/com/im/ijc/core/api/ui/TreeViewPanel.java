/*
 * A panel holding a BeanTreeView with a hidden root and single selection, plus its own
 * ExplorerManager exposed through ExplorerManager.Provider, so the view finds its manager among
 * its ancestors.
 */
package com.im.ijc.core.api.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.TreeSelectionModel;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Node;

public class TreeViewPanel extends JPanel implements ExplorerManager.Provider{

    private BeanTreeView treeView;
    private ExplorerManager manager = new ExplorerManager();
    
    public TreeViewPanel() {
        treeView = new BeanTreeView();
        treeView.setPreferredSize(new Dimension(250, 350));
        treeView.setRootVisible(false);
        treeView.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setLayout(new BorderLayout());
        add(treeView, BorderLayout.CENTER);
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    public BeanTreeView getTreeView() {
        return treeView;
    }
    
    public void expandAll() {
        treeView.expandAll();
        // The top-level children of the root context are then expanded one by one with an explicit
        // expandNode call each.
        Node[] allProjectNodes = manager.getRootContext().getChildren().getNodes();
        for (Node n: allProjectNodes) {
            treeView.expandNode(n);
        }
    }
}
