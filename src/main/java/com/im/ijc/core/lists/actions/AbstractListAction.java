/*
 * Base for actions on a single selected list node, either temporary or permanent. Enablement
 * always allows temporary lists. For permanent lists it asks two overridable hooks whether lists
 * locked forever and lists on calculated fields are allowed. Static helpers pull the permanent or
 * temporary list from the first selected node.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.lists.TemporaryList;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public abstract class AbstractListAction extends AbstractToolbarCookieAction {

  @Override
  protected int mode() {
    return CookieAction.MODE_EXACTLY_ONE;
  }

  protected abstract void performAction(Node[] activatedNodes);

  public abstract String getName();

  @SuppressWarnings("rawtypes")
  @Override
  protected Class[] cookieClasses() {
    return new Class[] { GenericListCookie.class };
  }

  /**
   * Returns false when the superclass check fails or when the node has neither a temporary nor a
   * permanent list cookie.
   */
  @Override
  protected boolean enable(Node[] activatedNodes) {
    if (super.enable(activatedNodes)) {
      Node n = activatedNodes[0];
      if (n.getCookie(TemporaryListCookie.class) != null) {
        return true;
      }
      if (n.getCookie(PermanentListCookie.class) != null) {
        DFList list = tryToGetPermanentList(activatedNodes);
        // With the default hooks (false, true), a permanent list is enabled only if it is not
        // locked forever, whatever its field. Overriding enableForReadOnlyLists to true drops the
        // lock check.
        return (enableForReadOnlyLists() || !DIFUtilities.getLockable(list).isLockedForever()) && //
            (enableForListsForCalcFields() || !DFFields.isCalculated(list.getField()));
      }
    }
    return false;
  }

  /** Whether to enable action for read-only/locked forever lists. */
  protected boolean enableForReadOnlyLists() {
    return false;
  }

  /**
   * Hook: return false to disable the action for permanent lists whose field is calculated.
   */
  protected boolean enableForListsForCalcFields() {
    return true;
  }

  /**
   * Null when the first node carries no permanent list cookie.
   */
  protected static DFList tryToGetPermanentList(Node[] activatedNodes) {
    PermanentListCookie cake = activatedNodes[0].getCookie(PermanentListCookie.class);
    return cake == null ? null : cake.getItem();
  }

  /**
   * Null when the first node carries no temporary list cookie.
   */
  protected static TemporaryList tryToGetTemporaryList(Node[] activatedNodes) {
    TemporaryListCookie cake = activatedNodes[0].getCookie(TemporaryListCookie.class);
    return cake == null ? null : cake.getList();
  }

  @Override
  protected boolean asynchronous() {
    return false;
  }

  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

}
