/* Stand-in for the absent commons library (com.im.commons.ui.beans): only the members the IJC core module calls. */
package com.im.commons.ui.beans;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * A leaf node whose properties are those of several nodes merged: properties of the same set and
 * name are shown once; reading gives the first node's value, writing sets it on all of them.
 */
public class MergingNode extends AbstractNode {

    private final Node[] nodes;

    public MergingNode(Node[] nodes) {
        super(Children.LEAF);
        this.nodes = nodes.clone();
        setDisplayName(nodes.length == 1 ? nodes[0].getDisplayName() : "Properties");
    }

    @Override
    protected Sheet createSheet() {
        Map<String, Sheet.Set> sets = new LinkedHashMap<>();
        Map<String, Map<String, List<Node.Property<?>>>> props = new LinkedHashMap<>();
        for (Node n : nodes) {
            for (Node.PropertySet ps : n.getPropertySets()) {
                String setName = ps.getName() == null ? "" : ps.getName();
                if (!sets.containsKey(setName)) {
                    Sheet.Set s = new Sheet.Set();
                    s.setName(setName);
                    s.setDisplayName(ps.getDisplayName());
                    sets.put(setName, s);
                    props.put(setName, new LinkedHashMap<>());
                }
                Map<String, List<Node.Property<?>>> byName = props.get(setName);
                for (Node.Property<?> p : ps.getProperties()) {
                    byName.computeIfAbsent(p.getName(), k -> new ArrayList<>()).add(p);
                }
            }
        }
        Sheet sheet = Sheet.createDefault();
        for (Map.Entry<String, Sheet.Set> e : sets.entrySet()) {
            Sheet.Set s = e.getValue();
            for (List<Node.Property<?>> same : props.get(e.getKey()).values()) {
                s.put(same.size() == 1 ? same.get(0) : new Merged(same));
            }
            sheet.put(s);
        }
        return sheet;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class Merged extends PropertySupport.ReadWrite {

        private final List<Node.Property<?>> props;

        Merged(List<Node.Property<?>> props) {
            super(props.get(0).getName(), props.get(0).getValueType(),
                    props.get(0).getDisplayName(), props.get(0).getShortDescription());
            this.props = props;
        }

        @Override
        public Object getValue() throws IllegalAccessException, InvocationTargetException {
            return props.get(0).getValue();
        }

        @Override
        public void setValue(Object val) throws IllegalAccessException, IllegalArgumentException,
                InvocationTargetException {
            for (Node.Property p : props) {
                if (p.canWrite()) {
                    p.setValue(val);
                }
            }
        }

        @Override
        public boolean canWrite() {
            for (Node.Property<?> p : props) {
                if (p.canWrite()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public java.beans.PropertyEditor getPropertyEditor() {
            return props.get(0).getPropertyEditor();
        }
    }
}
