/*
 * Shows a table's columns as a folder node whose children come from a ColumnChildren built for
 * that table. The node puts the schema's SchemaProviderCookie capability into its cookie set,
 * cannot be renamed, offers no actions, and returns a new ColumnsCustomizer on each getCustomizer
 * call.
 */
package com.im.ijc.core.nodes;

import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.nodes.customizers.ColumnsCustomizer;

import java.awt.Component;
import java.awt.Image;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class ColumnsNode extends AbstractNode {
    ColumnsNode(TableChildren.TableInfo info) {
        super(new ColumnChildren(info));
        getCookieSet().add((Node.Cookie) DIFUtilities.findCapability(info.getSchema(),
                SchemaProviderCookie.class));
    }

    public boolean canRename() {
        return false;
    }

    public String getDisplayName() {
        return NbBundle.getMessage(ColumnsNode.class, "ColumnsNode.nodeTitle");
    }

    public Action[] getActions(boolean context) {
        return new Action[0];
    }

    public Image getIcon(int type) {
        // The closed and opened states use NodeUtil's shared folder icons.
        return NodeUtil.getFolderIcon(false);
    }

    public Image getOpenedIcon(int type) {
        return NodeUtil.getFolderIcon(true);
    }

    public Component getCustomizer() {
        return new ColumnsCustomizer();
    }
}
