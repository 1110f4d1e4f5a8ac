/*
 * Folder node for a DFScriptParent whose children are built by ScriptsChildren, with a
 * ScriptParentCookie exposing that parent to actions. Its label comes from the resource bundle,
 * and it uses one fixed folder icon.
 */
package com.im.ijc.core.nodes;

import com.im.df.api.ddl.DFScriptParent;
import com.im.ijc.core.api.cookie.ScriptParentCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.Image;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public class ScriptsNode extends AbstractNode {

	public final static String CHILDREN_KEY = ScriptsNode.class.getName() + ".CHILDREN_KEY";

	public ScriptsNode(final DFScriptParent scriptParent) {
		super(new ScriptsChildren(scriptParent));
		// Actions looked up on the folder find the script parent through this cookie.
		getCookieSet().add(new ScriptParentCookie(){
			@Override
			public DFScriptParent getItem() {
				return scriptParent;
			}
		});
	}

	@Override
	public String getHtmlDisplayName() {
		return NbBundle.getMessage(ScriptsNode.class, "LBL_Scripts");
	}

	@Override
	public java.awt.Image getIcon(int type) {
		return ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/folder-scripts.png");
	}

	@Override
	public Image getOpenedIcon(int type) {
		// Returning getIcon keeps the folder icon the same whether the node is open or closed.
		return getIcon(type);
	}

	@Override
	public Action[] getActions(boolean context) {
		// Both default arrays are empty, so the menu holds only what loadActionsForNode supplies
		// for the "ScriptsNode" key.
		return IJCCoreUtils.loadActionsForNode("ScriptsNode", new Action[] {
				}, new Action[] {
				});
	}

}
