/*
 * Base for actions that switch selected lists or queries between their temporary and permanent
 * forms, in the direction given by isTempToPerm. The action is enabled when every selected node is
 * a list of the required kind and all share one entity, or every node is a query of the required
 * kind and all share one data tree. When permanent items are the source, any item locked forever
 * disables the action. Subclasses can reuse the two finder methods to get the shared entity or
 * data tree.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.GenericQueryCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.cookie.TemporaryQueryCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public abstract class AbstractSwitchItemAction extends AbstractToolbarCookieAction {

  @Override
  protected int mode() {
    return CookieAction.MODE_ALL;
  }

  /**
   * True selects temporary cookies as the source, false selects permanent ones. This decides both
   * which cookie is looked up and whether lock checks apply.
   */
  protected abstract boolean isTempToPerm();

  /**
   * A selection that mixes lists and queries fails both finders and leaves the action disabled.
   */
  @Override
  public boolean enable(Node[] activatedNodes) {
    if (super.enable(activatedNodes)) {
      DFEntity entity = findCommonEntityForLists(activatedNodes);
      if (entity != null) {
        return true;
      }
      DFDataTree dataTree = findCommonDTForQueries(activatedNodes);
      if (dataTree != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null as soon as a node lacks the source cookie, a source permanent list is locked
   * forever, or an entity differs from the first one by equals.
   */
  protected DFEntity findCommonEntityForLists(Node[] activatedNodes) {
    DFEntity entity = null;
    for (Node n : activatedNodes) {
      @SuppressWarnings("rawtypes")
      Class<? extends GenericListCookie> cookie = isTempToPerm() ? TemporaryListCookie.class
          : PermanentListCookie.class;
      GenericListCookie cake = n.getCookie(cookie);
      if (cake == null) {
        return null;
      }
      // The lock check applies only when switching permanent to temporary, because only then are
      // the source items permanent.
      if (!isTempToPerm()
          && DIFUtilities.getLockable(n.getCookie(PermanentListCookie.class).getItem()).isLockedForever()) {
        return null;
      }
      DFEntity e = cake.getEntity();
      if (entity == null) {
        entity = e;
      }
      else if (!entity.equals(e)) {
        return null;
      }
    }
    return entity;
  }

  /**
   * Same rules as findCommonEntityForLists, applied to query cookies and compared by data tree.
   */
  protected DFDataTree findCommonDTForQueries(Node[] activatedNodes) {
    DFDataTree dataTree = null;
    for (Node n : activatedNodes) {
      Class<? extends GenericQueryCookie> cookie = isTempToPerm() ? TemporaryQueryCookie.class
          : PermanentQueryCookie.class;
      GenericQueryCookie cake = n.getCookie(cookie);
      if (cake == null) {
        return null;
      }
      if (!isTempToPerm()
          && DIFUtilities.getLockable(n.getCookie(PermanentQueryCookie.class).getItem()).isLockedForever()) {
        return null;
      }
      DFDataTree dt = cake.getDataTree();
      if (dataTree == null) {
        dataTree = dt;
      }
      else if (!dataTree.equals(dt)) {
        return null;
      }
    }
    return dataTree;
  }

  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

  @Override
  protected boolean asynchronous() {
    return false;
  }

}
