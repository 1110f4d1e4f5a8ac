/* Stand-in for the absent configuration builder (com.chemaxon.alchemist.configbuilder.ui): only the members the IJC core module calls. */
package com.chemaxon.alchemist.configbuilder.ui;

import com.chemaxon.alchemist.configbuilder.ConfigurationHandler;
import com.chemaxon.alchemist.configbuilder.Item;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Shows the items of a configuration; fires "itemsChanged" whenever they change. */
public class ConfigBuilderPanel extends JPanel {

    private final ConfigurationHandler handler;
    private final List<Item> items = new ArrayList<>();
    private final DefaultListModel<Item> model = new DefaultListModel<>();

    public ConfigBuilderPanel(ConfigurationHandler handler) {
        super(new BorderLayout());
        this.handler = handler;
        add(new JScrollPane(new JList<>(model)), BorderLayout.CENTER);
    }

    public ConfigurationHandler getConfigurationHandler() {
        return handler;
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** A copy of the current items. */
    public List<Item> getItemList() {
        return new ArrayList<>(items);
    }

    public void addItems(List<Item> newItems) {
        items.addAll(newItems);
        for (Item item : newItems) {
            model.addElement(item);
        }
        firePropertyChange("itemsChanged", null, getItemList());
    }

    public void clear() {
        items.clear();
        model.clear();
        firePropertyChange("itemsChanged", null, getItemList());
    }
}
