/*
 * Offers promotion of one selected column to a field, driven by a PromotableToField found in the
 * node's lookup. enable and performAction both require exactly one node and a promotable that can
 * be promoted, and performAction then calls promoteToField. The icon is built once in the
 * constructor.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.nodes.PromotableToField;

import java.awt.Image;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/**
 * Promotes column to field. (New field is added to entity. IJC creates new table for this field.)
 */
public final class PromoteColumnAction extends NodeAction {
	
	public PromoteColumnAction() {
		Image fieldImage = ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/field.png");
		Image badgeImage = ImageUtilities.loadImage("com/im/df/resources/dfitems/badge-existing.png");
		// The badge is drawn over the field image at offset 0,0, its top-left corner.
		Image result = ImageUtilities.mergeImages(fieldImage, badgeImage, 0, 0);
		setIcon(ImageUtilities.image2Icon(result));
	}
	
	@Override
	protected void performAction(Node[] activatedNodes) {
		if(activatedNodes.length == 1) {
			PromotableToField promotable = activatedNodes[0].getLookup().lookup(PromotableToField.class);
			if(promotable != null && promotable.canPromote()) {
				promotable.promoteToField();
			}
		}
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(PromoteColumnAction.class, "CTL_PromoteColumnAction");
	}

	@Override
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

	@Override
	protected boolean asynchronous() {
		// Returning false runs performAction directly instead of in a background thread.
		return false;
	}

	@Override
	protected boolean enable(Node[] node) {
		if(node.length == 1) {
			PromotableToField promotable = node[0].getLookup().lookup(PromotableToField.class);
			// Empty or multi-node selections fall through to false. This is also the only place
			// that rejects schemas locked forever.
			return promotable != null && promotable.canPromote() && !(promotable.getEntity().getSchema().getLockable().isLockedForever());
		}
		return false;
	}
	
	@Override
	protected String iconResource() {
		// No resource path is given here; the icon comes from the setIcon call in the constructor.
		return null;
	}

}
