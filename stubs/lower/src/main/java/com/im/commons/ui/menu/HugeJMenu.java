/* Stand-in for the absent commons library (com.im.commons.ui.menu): only the members the IJC core module calls. */
package com.im.commons.ui.menu;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu for many items: after {@link #MAX_ITEMS} entries the further ones go into a "More"
 * submenu (which again splits), so the popup stays within the screen.
 */
public class HugeJMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    /** Entries shown before the "More" submenu. */
    public static final int MAX_ITEMS = 30;

    private HugeJMenu more;

    public HugeJMenu(String text) {
        super(text);
    }

    public HugeJMenu(String text, boolean tearOff) {
        super(text, tearOff);
    }

    private HugeJMenu overflow() {
        if (more == null && getMenuComponentCount() >= MAX_ITEMS) {
            more = new HugeJMenu("More");
            super.add(more);
        }
        return more;
    }

    @Override
    public JMenuItem add(JMenuItem item) {
        HugeJMenu m = overflow();
        return m != null ? m.add(item) : super.add(item);
    }

    @Override
    public Component add(Component c) {
        HugeJMenu m = overflow();
        return m != null ? m.add(c) : super.add(c);
    }

    @Override
    public void addSeparator() {
        HugeJMenu m = overflow();
        if (m != null) {
            m.addSeparator();
        } else {
            super.addSeparator();
        }
    }

    @Override
    public void removeAll() {
        super.removeAll();
        more = null;
    }
}
