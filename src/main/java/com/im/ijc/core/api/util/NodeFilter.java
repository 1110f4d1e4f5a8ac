package com.im.ijc.core.api.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import org.openide.nodes.Node;

/**
 * Class responsible for filtering nodes.
 */
public final class NodeFilter {

  private final Map<String, List<String>> filters;
  private final List<Class<? extends Node.Cookie>> nodeCookies;

  /**
   * Creates an object that provides information whether a speficied filter or
   * a Node's parent contains it. The filters are split by spaces and the nodes
   * will be resulted that contain all of the filters, even if they are splitted
   * by spaces. The node will also be shown if the filter matches its parent.
   * Duplicate filter entries are removed. If no cookies are given any nodes
   * will be filtered by its display name, otherwise the node needs to contain the
   * specified cookies too.
   *
   * @throws NullPointerException if the filter is null.
   * @param filter Value to filter the nodes.
   * @param cookies Cookie clazzes - The node is resulted only if it contains one of the cookies.
   */
  public NodeFilter(String filter, Class<? extends Node.Cookie>... cookies) {
    Preconditions.checkNotNull(filter, "The filter cannot be null");
    this.filters = buildFilter(filter);
    this.nodeCookies = Lists.newArrayList(cookies);
  }

  private static Map<String, List<String>> buildFilter(String filter) {
    // Tokens are uppercased and deduplicated. For each token the map keeps the other tokens it
    // contains: "ab abc" gives ABC→[AB] and AB→[].
    final List<String> fltrs = Lists.newArrayList(Sets.newHashSet(filter.toUpperCase().split("\\s")));
    final Map<String, List<String>> result = Maps.newHashMap();
    for (String first : fltrs) {
      final List<String> substrings = Lists.newArrayList();
      result.put(first, substrings);
      for (String s : fltrs) {
        if (!s.equals(first) && first.contains(s)) {
          substrings.add(s);
        }
      }
    }
    return result;
  }

  /**
   * Filters the specified node by name, cookies or by its parent's name.
   *
   * @param node The node that is being tested.
   * @return true if the node should be left visible.
   */
  public boolean isNodeMatchingFilter(Node node) {
    Preconditions.checkNotNull(node, "The node cannot be null");
    // A whitespace-only filter splits into no tokens, so every node matches.
    if (filters.isEmpty()) {
      return true;
    }

    if (isParentContainingFilter(node)) {
      return true;
    }

    // A non-leaf node stays visible when any descendant matches, checked recursively.
    if (node.isLeaf()) {
      if (!isContainsFilter(node)) {
        return false;
      }
    } else if (!isContainsFilter(node) && !hasChildMatchingFilter(node)) {
      return false;
    }

    return true;
  }

  private boolean isParentContainingFilter(Node node) {
    final Node parent = node.getParentNode();
    return parent != null && isContainsFilter(parent);
  }

  private boolean isContainsFilter(Node node) {
    // When cookie classes are given, a node needs at least one of them before its name is checked.
    if (!nodeCookies.isEmpty()) {
      boolean cookieFound = false;
      for (Class<? extends Node.Cookie> c : nodeCookies) {
        if (node.getCookie(c) != null) {
          cookieFound = true;
          break;
        }
      }
      if (!cookieFound) {
        return false;
      }
    }
    final String upperCase = node.getDisplayName().toUpperCase();
    for (String first : filters.keySet()) {
      if (!upperCase.contains(first)) {
        return false;
      }
      // Cutting the longer token out forces the tokens it contains to match separately: for "ab
      // abc", the name "ABC" fails and "AB ABC" passes.
      final String replaced = upperCase.replace(first, " ");
      for (String f : filters.get(first)) {
        if (!replaced.contains(f)) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean hasChildMatchingFilter(Node node) {
    for (Node children : node.getChildren().getNodes()) {
      if (isNodeMatchingFilter(children)) {
        return true;
      }
    }
    return false;
  }

}
