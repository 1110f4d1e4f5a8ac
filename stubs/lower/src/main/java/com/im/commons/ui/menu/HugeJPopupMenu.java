/* Stand-in for the absent commons library (com.im.commons.ui.menu): only the members the IJC core module calls. */
package com.im.commons.ui.menu;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A popup menu for many items: after {@link HugeJMenu#MAX_ITEMS} entries the further ones go into
 * a "More" submenu, so the popup stays within the screen.
 */
public class HugeJPopupMenu extends JPopupMenu {

    private static final long serialVersionUID = 1L;

    private HugeJMenu more;

    public HugeJPopupMenu() {
        super();
    }

    private HugeJMenu overflow() {
        if (more == null && getComponentCount() >= HugeJMenu.MAX_ITEMS) {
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
