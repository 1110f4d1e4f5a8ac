/*
 * Multi-column promotion for column nodes. It is enabled when every selected node carries a
 * PromotableToField (MODE_ALL), the inherited check finds an EntityCookie on the first node, and
 * at least one column can be promoted in a schema not locked forever. The inherited wizard then
 * receives the column infos of all selected promotables.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.db.ddl.DBColInfo;
import com.im.ijc.core.nodes.PromotableToField;

import java.util.HashSet;
import java.util.Set;

import org.openide.nodes.Node;

public final class PromoteMultipleColumnsFieldsAction extends PromoteMultipleColumnsAction {

	@Override
	protected int mode() {
		return MODE_ALL;
	}
	
	@Override
	protected Class<?>[] cookieClasses() {
		return new Class[] {PromotableToField.class};
	}
	
	@Override
	protected Set<DBColInfo> getSelectedColumns(Node[] nodes) {
		// The HashSet drops duplicate column infos. Columns that cannot be promoted are still
		// added, because only enable filters by canPromote.
		Set<DBColInfo> selected = new HashSet<DBColInfo>();
		for(Node node : nodes) {
			PromotableToField promotable = node.getLookup().lookup(PromotableToField.class);
			if(promotable != null) {
				selected.add(promotable.getColInfo());
			}
		}
		return selected;
	}
	
	@Override
	protected boolean enable(Node[] nodes) {
		return super.enable(nodes) && canPromoteAtLeastOne(nodes);
	}
	
	private boolean canPromoteAtLeastOne(Node[] nodes) {
		for(Node node : nodes) {
			if(isPromotable(node)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isPromotable(Node node) {
		PromotableToField promotable = node.getLookup().lookup(PromotableToField.class);
		return promotable != null && promotable.canPromote() && !(promotable.getEntity().getSchema().getLockable().isLockedForever());
	}
}
