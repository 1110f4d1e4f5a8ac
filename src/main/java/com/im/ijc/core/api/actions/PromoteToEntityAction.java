/*
 * Promotes one selected item to an entity through the PromotableToEntity in the node's lookup.
 * enable requires exactly one node whose promotable is not yet promoted and whose schema's
 * lockable is not locked forever. performAction then calls promoteToEntity. The icon is an entity
 * image with a badge merged at its top-left corner, but menus show the entry without it.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.nodes.PromotableToEntity;

import java.awt.Image;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.NodeAction;

/**
 * Promotes key to entity.
 */
public final class PromoteToEntityAction extends NodeAction {
	
	public PromoteToEntityAction() {
		Image fieldImage = ImageUtilities.loadImage("com/im/ijc/core/resources/nodes/entity-generic.png");
		Image badgeImage = ImageUtilities.loadImage("com/im/df/resources/dfitems/badge-existing.png");
		Image result = ImageUtilities.mergeImages(fieldImage, badgeImage, 0, 0);
		setIcon(ImageUtilities.image2Icon(result));
	}
	
	@Override
	protected void performAction(Node[] activatedNodes) {
		// Only the first node is read, which relies on enable having limited the selection to one
		// node. The null check covers a lookup without the promotable.
		PromotableToEntity promotable = activatedNodes[0].getLookup().lookup(PromotableToEntity.class);
		if(promotable != null) {
			promotable.promoteToEntity();
		}
	}

	protected int mode() {
		// The selection size is still enforced by the explicit length check in enable.
		return CookieAction.MODE_EXACTLY_ONE;
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(PromoteToEntityAction.class, "CTL_PromoteToEntityAction");
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		// see org.openide.util.actions.SystemAction.iconResource() Javadoc for more details
		putValue("noIconInMenu", Boolean.TRUE);
	}

	@Override
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

	@Override
	protected boolean asynchronous() {
		return false;
	}

	@Override
	protected boolean enable(Node[] nodes) {
		// retVal stays false for empty or multi-node selections.
		boolean retVal = false;
		if (nodes.length == 1) {
			PromotableToEntity pte = nodes[0].getLookup().lookup(PromotableToEntity.class);
			retVal = pte != null && !pte.isPromoted() && !DIFUtilities.getLockable(pte.getSchema()).isLockedForever();
		}
		return retVal;
	}

}
