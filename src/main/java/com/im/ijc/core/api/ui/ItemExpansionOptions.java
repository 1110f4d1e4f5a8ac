/*
 * Decides whether tree nodes are expanded automatically: a node qualifies if its lookup holds any
 * listed cookie class, and a list of nodes is expanded only if it is no longer than the limit.
 */
package com.im.ijc.core.api.ui;

import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.Lookup;

public class ItemExpansionOptions {
	/**
	 * Default limit used by the one-argument constructor.
	 */
	private static final int DATA_TREES_TO_AUTOEXPAND = 3;
	
	private final List<Class<? extends Node.Cookie>> expCookies;
	private final int maxExpandedNodes;
	public ItemExpansionOptions(List<Class<? extends Node.Cookie>> expCookies) {
		this(expCookies, DATA_TREES_TO_AUTOEXPAND);
	}
	public ItemExpansionOptions(List<Class<? extends Node.Cookie>> expCookies, int max) {
		this.expCookies = expCookies;
		this.maxExpandedNodes  = max;
	}
	public boolean isAutoExpandable(Node node) {
		Lookup lookup = node.getLookup();
		for (Class<? extends Node.Cookie> cookie : expCookies) {
			if (lookup.lookup(cookie) != null) {
				return true;
			}
		}
		return false;
	}
	public boolean shouldAutoExpand(List<Node> nodes) {
		// -1 disables the limit; with the default of 3, four nodes are not auto-expanded.
		return maxExpandedNodes == -1 || nodes.size() <= maxExpandedNodes;
		
	}

}
