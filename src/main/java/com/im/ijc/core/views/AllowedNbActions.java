/*
 * Filters a NetBeans window action list down to the close, close-all, close-others and maximize
 * actions, matched by each action's runtime class name. The result follows the enum declaration
 * order, not the input order, and null entries mark separators.
 */
package com.im.ijc.core.views;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.swing.Action;

public enum AllowedNbActions {

  CLOSE("org.netbeans.core.windows.actions.CloseWindowAction", true, false), CLOSE_ALL(
          "org.netbeans.core.windows.actions.CloseAllDocumentsAction", false, false), CLOSE_OTHER(
          "org.netbeans.core.windows.actions.CloseAllButThisAction", false, true), MAXIMIZE(
          "org.netbeans.core.windows.actions.MaximizeWindowAction", true, false);

  private final String clazz;

  private final boolean addSeparatorBefore;

  private final boolean addSeparatorAfter;

  private AllowedNbActions(String clazz, boolean addSeparatorBefore, boolean addSeparatorAfter) {
    this.clazz = clazz;
    this.addSeparatorBefore = addSeparatorBefore;
    this.addSeparatorAfter = addSeparatorAfter;
  }

  public static List<Action> filterActions(Action[] actions) {
    List<Action> result = Lists.newArrayList();
    Map<String, Action> actionMap = Maps.newHashMap();
    for (Action a : actions) {
      if (a != null) {
        // A later action with the same class name replaces an earlier one; null input entries are
        // skipped.
        actionMap.put(a.getClass().getName(), a);
      }
    }
    for (AllowedNbActions e : values()) {
      Action a = actionMap.get(e.clazz);
      if (a != null) {
        if (e.addSeparatorBefore) {
          // For example, input holding only the close and close-others actions yields [null,
          // close, close-others, null].
          result.add(null);
        }
        result.add(a);
        if (e.addSeparatorAfter) {
          result.add(null);
        }
      }
    }
    return result;
  }
}
