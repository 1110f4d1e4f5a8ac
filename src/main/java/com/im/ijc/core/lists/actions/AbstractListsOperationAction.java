/*
 * Runs one set operation (OR, AND, XOR, differences, invert, sorts) over one or more selected
 * lists and writes the result. performAction collects the permanent or temporary list from each
 * node, warns if any list is over the configured size, and shows a dialog where the operation and
 * output target can be changed. On approval it computes the result on the calling thread. It then
 * writes the result into an existing temporary list directly, into an existing permanent list in a
 * background runner, into a new temporary list in the entity's container, or into a new permanent
 * list created through the entity's new-list type in a background runner. enable requires a valid
 * node count for the operation and one shared field.
 */
package com.im.ijc.core.lists.actions;

import com.google.common.base.Preconditions;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFListOperation;
import com.im.df.api.ddl.DFListOperationType;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.lists.ListsOperationsPanel;
import com.im.ijc.core.options.ListsManagementSettings;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class AbstractListsOperationAction extends AbstractToolbarCookieAction {

  /**
   * Path prefix; getIconResource appends the per-operation stem, the size and ".png".
   */
  private static final String ICON_RESOURCE = "com/im/ijc/core/resources/lists/lists";

  /**
   * Maps each operation to the stem of its icon file name.
   */
  private static final Map<DFListOperationType, String> ICONS = new EnumMap<DFListOperationType, String>(
      DFListOperationType.class);

  static {
    ICONS.put(DFListOperationType.OR, "AorB");
    ICONS.put(DFListOperationType.AND, "AandB");
    ICONS.put(DFListOperationType.XOR, "AxorB");
    ICONS.put(DFListOperationType.A_AND_NOT_B, "AandNotB");
    ICONS.put(DFListOperationType.B_AND_NOT_A, "BandNotA");
    ICONS.put(DFListOperationType.INVERT, "Invert");
    ICONS.put(DFListOperationType.SORT_ASC, "SortAsc");
    ICONS.put(DFListOperationType.SORT_DESC, "SortDesc");
  }

  /**
   * Fixed per instance; it sets the name and icon, and it is the operation preselected in the
   * dialog.
   */
  private final DFListOperationType operation;

  AbstractListsOperationAction(DFListOperationType operation) {
    this.operation = operation;
  }

  public DFListOperationType getOperation() {
    return operation;
  }

  @Override
  public String getName() {
    return getDisplayName(operation);
  }

  public static String getDisplayName(DFListOperationType oper) {
    // The bundle key is "NAME_" followed by the operation's toString.
    return NbBundle.getMessage(AbstractListsOperationAction.class, "NAME_" + oper.toString());
  }

  @Override
  protected String iconResource() {
    return getIconResource(operation, 16);
  }

  public static String getIconResource(DFListOperationType oper, int size) {
    // Throws IllegalArgumentException for any size other than 16 or 48.
    Preconditions.checkArgument(size == 16 || size == 48, "Icon size should be 16 or 48.");
    // For example, AND at size 16 gives com/im/ijc/core/resources/lists/listsAandB16.png.
    return ICON_RESOURCE + ICONS.get(oper) + size + ".png";
  }

  @Override
  protected int mode() {
    // Every selected node must carry a list cookie, so several lists can be selected at once.
    return CookieAction.MODE_ALL;
  }

  @Override
  protected Class<?>[] cookieClasses() {
    return new Class[] { GenericListCookie.class };
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private List<List<Comparable>> getListsOfValues(List<Object> args) {
    List<List<Comparable>> ret = new ArrayList<List<Comparable>>();
    for (Object obj : args) {
      List values = obj instanceof DFList ? ((DFList) obj).getValues() : ((TemporaryList) obj).getValues();
      ret.add(values);
    }
    return ret;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  protected void performAction(Node[] activatedNodes) {
    // disclose lists from cookies
    List args = new ArrayList();
    // The permanent list is preferred when a node has both cookies. A node with neither adds null,
    // which enable already rules out.
    for (Node n : activatedNodes) {
      DFList permList = tryToGetPermanentList(n);
      args.add(permList != null ? permList : tryToGetTemporaryList(n));
    }
    // show dialog
    final JButton approveButton = new JButton(NbBundle.getMessage(AbstractListsOperationAction.class,
        "LBL_ComputeList"));
    ListsOperationsPanel panel = new ListsOperationsPanel(args, operation, approveButton);
    // The operation works on the values in the order the panel returns its arguments, and these
    // values are taken once, before the dialog is shown.
    final List<List<Comparable>> listsOfValues = getListsOfValues(panel.getArguments());
    // The size warning is only informative; the dialog still opens afterwards.
    checkListsSizeLimits(listsOfValues);
    DialogDescriptor dd = new DialogDescriptor(panel, NbBundle.getMessage(
        AbstractListsOperationAction.class, "TITLE_ListsOperations"), true, new Object[] {
        approveButton, DialogDescriptor.CANCEL_OPTION }, approveButton, DialogDescriptor.DEFAULT_ALIGN,
        HelpCtx.DEFAULT_HELP, null);
    // Only the approve button continues; cancelling or closing the dialog does nothing.
    if (DialogDisplayer.getDefault().notify(dd) == approveButton) {
      // get and apply operation
      final DFListOperationType oper = panel.getSelectedOperation();
      if (oper == null) {
        return;
      }
      // The result is computed on the calling thread before any background work starts, so every
      // output branch below writes the same list.
      final List<Comparable> result = DFListOperation.operation(oper, listsOfValues);
      if (panel.isOutputToExistingListSelected()) {
        final Object obj = panel.getOutputToExistingList();
        if (obj instanceof TemporaryList) {
          ((TemporaryList) obj).setValues(result);
        }
        else {
          // A permanent list is updated in the background under that list's own lock.
          final DFList destList = (DFList) obj;
          UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(//
              DIFUtilities.getLockable(destList), //
              NbBundle.getMessage(AbstractListsOperationAction.class, "MSG_UpdatingValues"), //
              true) {
            @Override
            public void phase1InRequestProcessor() {
              destList.setValues(result, getEnvironment());
            }
          };
          runner.start();
        }
      }
      else if (panel.isOutputToNewListTemporary()) {
        // The new temporary list goes into the container for the first selected node's entity.
        TemporaryListsContainer container = TemporaryListsAndQueries.getListsFor(
            activatedNodes[0].getCookie(GenericListCookie.class).getEntity());
        container.addList(result, panel.getOutputToNewListName());
      }
      else {
        // get entity
        Object first = args.get(0);
        // The entity and field come from the first selected node, not from the panel's argument
        // order. For a temporary list the field is the entity's id field.
        final DFEntity entity = first instanceof DFList ? ((DFList) first).getEntity()
            : ((TemporaryList) first).getEntity();
        DFField field = first instanceof DFList ? ((DFList) first).getField() : entity.getIdField();
        // get nt
        final DFNewType<DFList> nt = IJCCoreUtils.findNewListNT(entity);
        // If the entity offers no new-list type, the action ends silently without creating
        // anything.
        if (nt == null) {
          return;
        }
        DFNewTypeWellKnownOptions.NewList options = (DFNewTypeWellKnownOptions.NewList) nt.getOptions();
        options.setField(field);
        options.setNewDFItemNameSafe(panel.getOutputToNewListName());
        options.setValues(result); // values are set before the background phase

        // Creating a permanent list locks the entity, not a list.
        UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(//
            DIFUtilities.getLockable(entity, true), //
            NbBundle.getMessage(AbstractListsOperationAction.class, "MSG_UpdatingValues"), //
            true) {
          @Override
          public void phase1InRequestProcessor() {
            nt.create(getEnvironment());
          }
        };
        runner.start();
      }
    }
  }

  /**
   * Stops at the first oversized list, so the warning appears at most once. For example, with a
   * limit of 1000 and lists of 500, 1500 and 2000 values, one warning is shown.
   */
  private void checkListsSizeLimits(List<List<Comparable>> listsOfValues) {
    for (List<Comparable> values : listsOfValues) {
      if (values.size() > ListsManagementSettings.getMaxListSize()) {
        showMaxListSizeWarning();
        break;
      }
    }
  }

  private void showMaxListSizeWarning() {
    NotifyDescriptor.Message nd = new NotifyDescriptor.Message(NbBundle.getMessage(AbstractListsOperationAction.class, "WARNING_MaxListSizeExceeded"));
    nd.setTitle(NbBundle.getMessage(AbstractListsOperationAction.class, "TITLE_MaxListSizeExceeded"));
    DialogDisplayer.getDefault().notify(nd);
  }
  
  @Override
  protected boolean asynchronous() {
    return false;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public boolean enable(Node[] activatedNodes) {
    // All selected lists must share one field id. A temporary list counts as being on its entity's
    // id field, so it can be combined with a permanent list on that id field but not with one on
    // another field.
    if (super.enable(activatedNodes) && operation.isValid(activatedNodes.length)) {
      String fieldId = null;
      for (Node n : activatedNodes) {
        DFList list = tryToGetPermanentList(n);
        TemporaryList tempList = tryToGetTemporaryList(n);
        if (list == null && tempList == null) {
          return false;
        }
        String thisFieldId = list == null ? tempList.getEntity().getIdField().getId() : list.getField()
            .getId();
        if (fieldId == null) {
          fieldId = thisFieldId;
        }
        else if (!fieldId.equals(thisFieldId)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Per-node version of the lookup; null when the node has no permanent list cookie.
   */
  private static DFList tryToGetPermanentList(Node node) {
    PermanentListCookie cake = node.getCookie(PermanentListCookie.class);
    return cake == null ? null : cake.getItem();
  }

  /**
   * Per-node version of the lookup; null when the node has no temporary list cookie.
   */
  private static TemporaryList tryToGetTemporaryList(Node node) {
    TemporaryListCookie cake = node.getCookie(TemporaryListCookie.class);
    return cake == null ? null : cake.getList();
  }

  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

}
