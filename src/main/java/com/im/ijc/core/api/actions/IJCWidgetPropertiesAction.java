/*
 * Opens property editing for the selected widgets. A single node opens its widget's own
 * customizer. For several nodes, the group settings nodes and all their descendants are merged
 * into one property sheet, and on confirmation each customizer applies its own settings node.
 */
package com.im.ijc.core.api.actions;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.MergingNode;
import com.im.ijc.core.api.views.IJCWidget;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class IJCWidgetPropertiesAction extends AbstractIJCWidgetCookieAction {

    @Override
    protected void performAction(Node[] nodes) {
        if (nodes == null || nodes.length == 0) {
            setEnabled(false);
            return;
        }
        // One node uses only the plain Customizable, and a widget without it is ignored.
        if (nodes.length == 1) {
            IJCWidget w = findWidget(nodes);
            if (w == null) {
                return;
            }
            IJCWidget.Customizable c = w.getLookup().lookup(IJCWidget.Customizable.class);
            if (c != null) {
                c.customizeUISettings();
            }
            return;
        }
        // Keyed by customizer, so a customizer reached through several nodes is stored once, with
        // the settings node from the last of them.
        final Map<IJCWidget.GroupCustomizable<Node>, Node> customizedNodes = new HashMap<>();
        for (Node n : nodes) {
            IJCWidget w = findWidget(n);
            if (w == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            IJCWidget.GroupCustomizable<Node> c = w.getLookup().lookup(IJCWidget.GroupCustomizable.class);
            if (c != null) {
                customizedNodes.put(c, c.getWidgetSettingsNode());
            }
        }
        // Settings are applied only when the merged property sheet returns true.
        if (widgetGroupCustomizer.apply(new MergingNode(Iterables.toArray(Iterables.concat(Iterables.transform(customizedNodes.values(),
                ALL_NODES_FUNCTION)), Node.class)))) {
            for (Map.Entry<IJCWidget.GroupCustomizable<Node>, Node> customizer : customizedNodes.entrySet()) {
                customizer.getKey().applyWidgetSettings(customizer.getValue());
            }
        }
    }

    /**
     * Lists a node followed by every node of each child subtree, in order: A with children B and
     * C, where B has child D, gives A, B, D, C. The self-reference by qualified name resolves at
     * apply time, after the field is set.
     */
    private static final Function<Node, Iterable<Node>> ALL_NODES_FUNCTION = new Function<Node, Iterable<Node>>() {

        @Override
        public Iterable<Node> apply(Node n) {
            return Iterables.concat(Collections.singleton(n),
                    Iterables.concat(Iterables.transform(Lists.newArrayList(n.getChildren().getNodes()),
                            IJCWidgetPropertiesAction.ALL_NODES_FUNCTION)));
        }
    };
    private final Predicate<MergingNode> widgetGroupCustomizer = new Predicate<MergingNode>() {

        @Override
        public boolean apply(MergingNode n) {
            return BeanUtils.openPropertySheetForNode(new Node[]{n});
        }
    };

    /**
     * Mirrors performAction: one node needs a Customizable widget, and several nodes need at least
     * one GroupCustomizable widget.
     */
    @Override
    public boolean enable(Node[] nodes) {
        if (nodes == null || nodes.length == 0) {
            return false;
        }
        if (nodes.length == 1) {
            IJCWidget w = findWidget(nodes);
            return w != null && w.getLookup().lookup(IJCWidget.Customizable.class) != null;
        }
        for (Node n : nodes) {
            IJCWidget w = findWidget(n);
            if (w != null && w.getLookup().lookup(IJCWidget.GroupCustomizable.class) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * This and the next overrides keep the action available with no result set, no rows or no
     * binding, and treat every property change event as interesting.
     */
    @Override
    protected boolean enableWhenNoResultSet() {
        return true;
    }

    @Override
    protected boolean enableWhenNoRows() {
        return true;
    }

    @Override
    protected boolean enableWhenNotBound() {
        return true;
    }

    @Override
    protected boolean isEventInteresting(PropertyChangeEvent evt) {
        return true;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(IJCWidgetPropertiesAction.class, "NAME_IJCWidget_Properties");
    }

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/IJCWidgetProperties.png";
    }
}
