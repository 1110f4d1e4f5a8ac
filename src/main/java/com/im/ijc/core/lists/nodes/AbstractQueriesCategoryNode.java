/*
 * Base folder node for queries, marked permanent or temporary through a QueryContainerCookie that
 * paste handling passes to DatatransferSupport. Cookie lookups that fail here continue on the
 * parent node, and the folder cannot be copied or cut.
 */
package com.im.ijc.core.lists.nodes;

import com.im.ijc.core.api.cookie.QueryContainerCookie;
import com.im.ijc.core.datatransfer.DatatransferSupport;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.datatransfer.PasteType;

abstract class AbstractQueriesCategoryNode extends AbstractNode {
	
	private final QueryContainerCookie queryContainerCookie;
	
	AbstractQueriesCategoryNode(Children.Keys children, final boolean isPermanent) {
		super(children);
		
		queryContainerCookie = new QueryContainerCookie() {

			@Override
			public boolean isPermanentQueryContainer() {
				return isPermanent;
			}
		};
		getCookieSet().add(queryContainerCookie);
	}
	
	@Override
	public <T extends Node.Cookie> T getCookie(Class<T> type) {
		T cookie = super.getCookie(type);
		if (cookie != null) {
			return cookie;
		}
		// Delegating to the parent lets context cookies such as those of the root node reach query
		// folders.
		return getParentNode().getCookie(type);
	}


	@Override
	public boolean canCopy() {
		return false;
	}

	@Override
	public boolean canCut() {
		return false;
	}
	
	@Override
	protected void createPasteTypes(final Transferable t, final List<PasteType> s) {
		PasteType p = DatatransferSupport.tryToFindPasteType(queryContainerCookie, t);
		if (p != null) {
			s.add(p);
		}
		super.createPasteTypes(t, s);
	}
	
}
