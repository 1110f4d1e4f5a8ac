/*
 * Wraps a node tree so a TreeView shows each level's children filtered and sorted by shared
 * ItemSort and ItemFilter objects. Each non-leaf wrapper gets a ProxyNodeChildren whose children
 * are new ProxyNodes over the original's children, so the same view, sort, filter and expansion
 * options reach every depth. A rebuild runs when the original's children change or when the sort
 * or filter fires its property. Expansion state lives in two static weak maps keyed by view and
 * then by original node, one for expansions the user made and one for expansions made
 * automatically, so every proxy over the same original shares that state.
 */
package com.im.ijc.core.api.ui;

import com.google.common.collect.Lists;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.spi.FilterNodeChildren;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.openide.explorer.view.TreeView;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.nodes.NodeEvent;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeMemberEvent;
import org.openide.nodes.NodeReorderEvent;
import org.openide.util.WeakListeners;

public final class ProxyNode extends FilterNode {

    /**
     * Backed by a WeakHashMap, so an entry disappears once its node is no longer strongly
     * reachable elsewhere.
     */
    private static <E> Set<E> newWeakHashSet() {
        return Collections.newSetFromMap(new WeakHashMap<E, Boolean>());
    }

    /**
     * Nodes the user left expanded, per view; the view keys are weak as well.
     */
    private static final Map<TreeView, Set<Node>> EXPANDED_NODES_IN_VIEW = new WeakHashMap<>();

    /**
     * Nodes opened by autoExpand, kept apart so autoCollapse only closes nodes this code opened
     * itself.
     */
    private static final Map<TreeView, Set<Node>> AUTO_EXPANDED_NODES_IN_VIEW = new WeakHashMap<>();

    /**
     * Records the original node, creating the per-view set on first use; like every static helper
     * here it is synchronized on the class, so both maps change under one lock.
     */
    private static synchronized void setNodeExpanded(TreeView view, ProxyNode node, boolean expanded, boolean auto) {
        Node originalNode = node.getOriginal();
        Map<TreeView, Set<Node>> map = auto ? AUTO_EXPANDED_NODES_IN_VIEW : EXPANDED_NODES_IN_VIEW;
        Set<Node> expandedNodesInView = map.get(view);
        if (expandedNodesInView == null) {
            expandedNodesInView = newWeakHashSet();
            map.put(view, expandedNodesInView);
        }
        if (expanded) {
            expandedNodesInView.add(originalNode);
        } else {
            expandedNodesInView.remove(originalNode);
        }
    }

    private static synchronized void setNodeExpanded(TreeView view, ProxyNode node, boolean expanded) {
        setNodeExpanded(view, node, expanded, false);
    }

    private static synchronized void setNodeAutoExpanded(TreeView view, ProxyNode node, boolean expanded) {
        setNodeExpanded(view, node, expanded, true);
    }

    /**
     * Marks each node as auto-expanded before expanding it; each node is cast to ProxyNode, so any
     * other node type throws ClassCastException.
     */
    private static synchronized void autoExpand(TreeView view, List<Node> nodes) {
        for (Node n : nodes) {
            ProxyNode.setNodeAutoExpanded(view, (ProxyNode) n, true);
            view.expandNode(n);
        }
    }

    private static synchronized void autoCollapse(TreeView view, List<Node> nodes) {
        for (Node n : nodes) {
            // Collapses only when the node was auto-expanded and not also recorded as
            // user-expanded: a node opened only by the filter closes, while one the user had
            // opened stays open.
            if (!ProxyNode.isNodeExpanded(view, (ProxyNode) n) && ProxyNode.isNodeAutoExpanded(view, (ProxyNode) n)) {
                view.collapseNode(n);
            }
            // The auto flag is cleared either way, so a later autoCollapse leaves the node alone.
            setNodeAutoExpanded(view, (ProxyNode) n, false);
        }
    }

    private static synchronized boolean isNodeExpanded(TreeView view, ProxyNode node, boolean auto) throws IllegalStateException{
        Node originalNode = node.getOriginal();
        Set<Node> expandedNodesInView = auto ? AUTO_EXPANDED_NODES_IN_VIEW.get(view) : EXPANDED_NODES_IN_VIEW.get(view);

        // A view that has no set yet counts as not expanded.
        return expandedNodesInView != null ? expandedNodesInView.contains(originalNode) : false;
    }

    private static synchronized boolean isNodeExpanded(TreeView view, ProxyNode node) {
        return isNodeExpanded(view, node, false);
    }

    private static synchronized boolean isNodeAutoExpanded(TreeView view, ProxyNode node) {
        return isNodeExpanded(view, node, true);
    }

    private static org.openide.nodes.Children createChildren(Node original, TreeView view, ItemSort sort, ItemFilter filter, ItemExpansionOptions expansionOptions) {
        // Leaves get the shared LEAF children, so no ProxyNodeChildren and no listeners are
        // created for them.
        if (original.isLeaf()) {
            return FilterNode.Children.LEAF;
        }
        return new ProxyNodeChildren(original, view, sort, filter, expansionOptions);
    }

    /**
     * Any add, remove or reorder among the original's children rebuilds this level; destroy and
     * property events are ignored.
     */
    private final NodeListener listener = new NodeListener() {
        @Override
        public void childrenAdded(NodeMemberEvent nme) {
            updateNodes();
        }

        @Override
        public void childrenRemoved(NodeMemberEvent nme) {
            updateNodes();
        }

        @Override
        public void childrenReordered(NodeReorderEvent nre) {
            updateNodes();
        }

        @Override
        public void nodeDestroyed(NodeEvent ne) {
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
        }
    };

    ProxyNode(Node original, TreeView view, ItemSort sort, ItemFilter filter, List<Class<? extends Cookie>> expCookies) {
        this(original, view, sort, filter, new ItemExpansionOptions(expCookies));
    }

    ProxyNode(Node original, TreeView view, ItemSort sort, ItemFilter filter, ItemExpansionOptions expansionOptions) {
        super(original, createChildren(original, view, sort, filter, expansionOptions));
        // The weak wrapper keeps the original from holding this proxy and its listener reachable;
        // WeakListeners drops the registration once the listener is collected.
        NodeListener weakL = (NodeListener) WeakListeners.create(NodeListener.class, listener, original);
        original.addNodeListener(weakL);
    }

    /**
     * Widens FilterNode's protected getOriginal to public.
     */
    @Override
    public Node getOriginal() {
        return super.getOriginal();
    }

    void updateNodes() {
        // For a leaf proxy the children are LEAF, so nothing happens.
        if (getChildren() instanceof ProxyNodeChildren) {
            ((ProxyNodeChildren) getChildren()).updateNodes();
        }
    }

    private static final class ProxyNodeChildren extends FilterNodeChildren {

        private final TreeView view;
        private final Node originalNode;
        private final ItemSort sort;
        private final ItemFilter filter;
        /**
         * Strong references keep the listeners alive for as long as these children exist, because
         * the sort and filter only hold weak wrappers of them.
         */
        private final PropertyChangeListener sortListener;
        private final PropertyChangeListener filterListener;
        /**
         * Kept so removeNotify can unregister the same wrapper objects that addNotify registered.
         */
        private PropertyChangeListener weakSortListener;
        private PropertyChangeListener weakFilterListener;
        private final ItemExpansionOptions expansionOptions;

        private ProxyNodeChildren(Node or, TreeView view, ItemSort sort, ItemFilter filter, ItemExpansionOptions expansionOptions) {
            super(or);
            this.originalNode = or;
            this.view = view;
            this.sort = sort;
            this.filter = filter;
            this.expansionOptions = expansionOptions;
            this.sortListener = evt -> {
                // Other property names from the sort are ignored.
                if ("dataTreeSortType".equals(evt.getPropertyName())) {
                    updateNodes();
                }
            };

            this.filterListener = evt -> {
                if ("dataTreeFilter".equals(evt.getPropertyName())) {
                    updateNodes();
                }
            };
        }

        @Override
        protected void addNotify() {
            super.addNotify();
            // Listeners are attached only while the children are in use, between addNotify and
            // removeNotify, and the first updateNodes fills the keys.
            weakSortListener = WeakListeners.propertyChange(sortListener, sort);
            weakFilterListener = WeakListeners.propertyChange(filterListener, filter);
            sort.addPropertyChangeListener(weakSortListener);
            filter.addPropertyChangeListener(weakFilterListener);

            updateNodes();

        }

        @Override
        protected void removeNotify() {
            super.removeNotify();
            sort.removePropertyChangeListener(weakSortListener);
            filter.removePropertyChangeListener(weakFilterListener);
        }

        @Override
        protected Node[] createNodes(Node key) {

            // Each original child becomes a fresh ProxyNode carrying the same view, sort, filter
            // and options.
            return new Node[]{new ProxyNode(key, view, sort, filter, expansionOptions)};

        }

        private Map<Node, ProxyNode> node2Proxy() {
            // Maps each original to its current proxy; Collectors.toMap throws
            // IllegalStateException if two proxies share one original.
            return Arrays.stream(getNodes(true))
                    .filter(node -> node instanceof ProxyNode)
                    .map(node -> (ProxyNode) node)
                    .collect(Collectors.toMap(pn -> pn.getOriginal(), pn -> pn));
        }

        /**
         * Stores each current child's visible expansion as a user choice, skipping children
         * without a proxy and those opened by autoExpand, so an automatic expansion is never
         * recorded as the user's.
         */
        private void markChildrenForExpansion(List<Node> children, Map<Node, ProxyNode> nodeMap) {
            children.stream()
                    .map(child -> nodeMap.get(child))
                    .filter(proxy -> (proxy != null && ! ProxyNode.isNodeAutoExpanded(view,  proxy)))
                    .forEach(proxy -> setNodeExpanded(view, proxy, view.isExpanded(proxy)));
        }

        private void updateNodes() {
            // Read and applied in one event thread task: a snapshot read on another thread could be
            // applied after a newer one and leave the children stale.
            if (!EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(this::updateNodes);
                return;
            }
            // Expansion state is read from the proxies shown now, before filtering and sorting
            // change the list.
            Map<Node, ProxyNode> nodeMap = node2Proxy();
            // Copied into a mutable list because filterNodes and sortNodes are called for their
            // effect on this list.
            List<Node> children = new ArrayList<>(Arrays.asList(originalNode.getChildren().getNodes(true)));
            markChildrenForExpansion(children, nodeMap);
            // Filtering runs first, so sorting only handles the nodes that are kept.
            filter.filterNodes(children);
            sort.sortNodes(children);
            setKeysInEDT(children);
            // After the keys are set, goes over the resulting children, re-expands proxies
            // recorded as user-expanded and collects the auto-expandable ones.
            UIUtilities.invokeInAwtOrLater(() -> {
                List<Node> toExpand = Lists.newArrayList();
                for (Node ch : getNodes(true)) {
                    if (ch instanceof ProxyNode) {
                        if (ProxyNode.isNodeExpanded(view, (ProxyNode) ch)) {
                            view.expandNode(ch);
                        }
                    }
                    if (expansionOptions.isAutoExpandable(ch)) {
                        toExpand.add(ch);
                    }
                }

                if (toExpand.size() > 0) {
                    // Auto-expansion needs an active filter and the options' consent; for example,
                    // typing text expands matching containers, and clearing the text makes isEmpty
                    // true, so autoCollapse closes those the user never opened.
                    if (!filter.isEmpty() && expansionOptions.shouldAutoExpand(toExpand)) {
                        ProxyNode.autoExpand(view, toExpand);
                    } else {
                        ProxyNode.autoCollapse(view, toExpand);
                    }
                }
            });

        }

    }

}
