/*
 * Implements a toolbar action that re-checks the stored values of the selected lists and shrinks
 * any list whose values do not all survive conversion, then reports per-list counts in a dialog.
 * `performAction` splits the selected nodes into permanent lists and temporary lists. If any
 * permanent list's entity has a non-blank SQL filter, it asks for confirmation first. It then runs
 * one of two background runners; each walks its lists in phase 1, appending to a shared results
 * buffer, and shows that buffer in phase 2. `enable` limits selections to all-temporary, or
 * all-permanent lists of one schema that are editable and not on calculated fields.
 */
package com.im.ijc.core.lists.actions;

import com.chemaxon.dif.db.support.SQLFilterProperty;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.util.UIEnvironmentRO;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class ValidateListAction extends AbstractToolbarCookieAction {

  @Override
  protected int mode() {
    // With MODE_ALL, the action applies only when every activated node offers the cookie.
    return CookieAction.MODE_ALL;
  }

  @Override
  protected Class<?>[] cookieClasses() {
    return new Class<?>[]{ GenericListCookie.class };
  }

  @Override
  protected void performAction(Node[] activatedNodes) {
    // Any permanent list in the selection sends the whole run down the permanent branch below.
    // `enable` keeps mixed selections from getting here.
    final List<DFList> permLists = filterPermLists(activatedNodes);
    String entityName = null;
    // The loop stops at the first entity with a non-blank SQL filter, so only that entity is named
    // in the confirmation.
    for (final DFList list : permLists) {
      final DFEntity entity = list.getEntity();
      final String filter = SQLFilterProperty.getFilterForItem(entity);
      final boolean sqlFilterPresent = filter != null && filter.trim().length() > 0;
      if (sqlFilterPresent) {
        entityName = entity.getName();
        break;
      }
    }

    if (entityName != null) {
      final String msg = NbBundle.getMessage(ValidateListAction.class, "MSG_ConfirmValidation", entityName);
      final String title = NbBundle.getMessage(ValidateListAction.class, "TITLE_ConfirmValidation");
      final NotifyDescriptor nd = new NotifyDescriptor.Confirmation(msg, title);
      final JButton approveButton = new JButton(NbBundle.getMessage(ValidateListAction.class, "LBL_Continue"));
      // The dialog offers only Continue and Cancel, and Continue starts out as the dialog's value.
      nd.setOptions(new Object[]{ approveButton, NotifyDescriptor.CANCEL_OPTION });
      nd.setValue(approveButton);
      nd.setMessageType(NotifyDescriptor.QUESTION_MESSAGE);
      final Object ret = DialogDisplayer.getDefault().notify(nd);
      // The result is compared by identity, so Cancel, closing the window or any other result
      // aborts before any list is touched.
      if (ret != approveButton) {
        return;
      }
    }

    final String progressMsg = NbBundle.getMessage(ValidateListAction.class, "MSG_ValidatingLists");

    if (!permLists.isEmpty()) {
      // The write lock is taken on the first list's lockable only. `enable` has already required
      // every list to share that list's schema.
      final UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(permLists.get(0)), progressMsg, true) {

        // The buffer is filled in phase 1 on the request processor, including by the cancel
        // handler, and read in phase 2 on the AWT thread.
        private final StringBuffer results = new StringBuffer();

        @Override
        public void phase1InRequestProcessor() {
          // There is one determinate step per list, and each step is reported by `addProgressStep`
          // before that list is processed.
          getEnvironment().getFeedback().switchToDeterminate(permLists.size());
          for (int i = 0; i < permLists.size(); i++) {
            final DFList list = permLists.get(i);
            addProgressStep(getEnvironment(), i, list.getName());

            list.getEntity();
            final List origValues = list.getValues();

            // The values are converted from the list's own field to that same field, and only the
            // size of the result is used to decide what changed.
            final List<? extends Object> filteredValues = DIFUtilities.convertListValues(
                    list.getField(), list.getField(), origValues, true, getEnvironment());
            addResultStep(results, origValues, filteredValues, list.getName());

            // Only a list that lost values is rewritten, so lists that were already valid are left
            // untouched. For example, 10 stored values that convert to 10 are skipped.
            if (origValues.size() > filteredValues.size()) {
              list.setValues(filteredValues, getEnvironment());
            }
          }
        }

        @Override
        public boolean phase1Cancelled(CancelException exc) {
          results.append(NbBundle.getMessage(ValidateListAction.class, "MSG_ListValidationCancelled"));
          return true;
        }

        @Override
        public void phase2InAWT() {
          showResultsDialog(results);
        }
      };
      runner.start();
    }
    else { // temp lists

      // Temporary lists have no list field, so their values are converted against their entity's
      // ID field.
      final List<TemporaryList> tempLists = filterTempLists(activatedNodes);
      // With no lockable to run under, this branch creates its own progress environment and closes
      // its feedback in `phase1Finally`.
      final DFEnvironmentRO env = new UIEnvironmentRO(progressMsg, true);
      final BackgroundRunner runner = new BackgroundRunner() {

        private StringBuffer results = new StringBuffer();

        @Override
        public void phase1InRequestProcessor() {
          env.getFeedback().switchToDeterminate(tempLists.size());
          for (int i = 0; i < tempLists.size(); i++) {
            final TemporaryList list = tempLists.get(i);
            addProgressStep(env, i, list.getName());

            final DFEntity entity = list.getEntity();
            final List origValues = list.getValues();

            final List<? extends Object> filteredValues = DIFUtilities.convertListValues(
                    entity.getIdField(), entity.getIdField(), origValues, true, env);
            addResultStep(results, origValues, filteredValues, list.getName());

            if (origValues.size() > filteredValues.size()) {
              list.setValues(filteredValues);
            }
          }
        }

        @Override
        public void phase1Finally() {
          env.getFeedback().finish();
        }

        @Override
        public boolean phase1Cancelled(CancelException exc) {
          results.append(NbBundle.getMessage(ValidateListAction.class, "MSG_ListValidationCancelled"));
          return true;
        }

        @Override
        public void phase2InAWT() {
          showResultsDialog(results);
        }
      };
      runner.start();
    }
  }

  /**
   * Collects the item of each node that has a permanent-list cookie, in node order. Other nodes
   * are skipped, so an empty selection yields an empty list.
   */
  private static List<DFList> filterPermLists(Node[] nodes) {
    final List<DFList> lists = new ArrayList<DFList>();
    for (Node n : nodes) {
      final PermanentListCookie cake = n.getCookie(PermanentListCookie.class);
      if (cake != null) {
        lists.add(cake.getItem());
      }
    }
    return lists;
  }

  /**
   * Same as `filterPermLists`, but for temporary-list cookies.
   */
  private static List<TemporaryList> filterTempLists(Node[] nodes) {
    final List<TemporaryList> lists = new ArrayList<TemporaryList>();
    for (Node n : nodes) {
      final TemporaryListCookie cake = n.getCookie(TemporaryListCookie.class);
      if (cake != null) {
        lists.add(cake.getList());
      }
    }
    return lists;
  }

  /**
   * Reports the index of the list about to be processed, then checks for cancellation before
   * naming it. A throw here leaves the runner's loop and goes to its `phase1Cancelled`.
   */
  private static void addProgressStep(DFEnvironmentRO env, int counter, String currentName) {
    env.getFeedback().progress(counter);
    if (env.getFeedback().isCancelled()) {
      throw new CancelException();
    }
    env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, currentName, null);
  }

  /**
   * Appends one message per list. Equal sizes give the "valid" message with the count. Otherwise
   * the message gets the removed count, the old size and the new size; for example, 10 values
   * reduced to 7 gives 3, 10, 7.
   */
  private static void addResultStep(StringBuffer results, List origValues, List filteredValues, String name) {
    if (origValues.size() == filteredValues.size()) {
      results.append(NbBundle.getMessage(ValidateListAction.class, "MSG_ListWasValid",
              name, origValues.size()));
    }
    else {
      results.append(NbBundle.getMessage(ValidateListAction.class, "MSG_ListWasValidated",
              name, origValues.size() - filteredValues.size(), origValues.size(), filteredValues.size()));
    }
  }

  private static void showResultsDialog(StringBuffer results) {
    final ValidateListResultPanel panel = new ValidateListResultPanel();
    // The whole results text is passed into the message, and the panel displays it as HTML.
    final String msg = NbBundle.getMessage(ValidateListAction.class, "MSG_ListValidationResults", results.toString());
    panel.setText(msg);
    final String title = NbBundle.getMessage(ValidateListAction.class, "MSG_ListValidationResultsTitle", results.toString());
    // The modal dialog has only an OK option and blocks until it is closed.
    final DialogDescriptor dd = new DialogDescriptor(panel, title, true, null);
    dd.setOptions(new Object[]{ NotifyDescriptor.OK_OPTION });
    dd.setMessageType(NotifyDescriptor.INFORMATION_MESSAGE);
    DialogDisplayer.getDefault().notify(dd);
  }

  /**
   * Enabled only if the superclass allows it and the nodes are either all temporary lists or all
   * permanent lists meeting the checks below.
   */
  @Override
  public boolean enable(Node[] activatedNodes) {
    if (super.enable(activatedNodes)) {

      final List<TemporaryList> tempLists = filterTempLists(activatedNodes);
      // An empty selection matches here with 0 == 0, so `lists.get(0)` below is only reached with
      // at least one list.
      if (tempLists.size() == activatedNodes.length) {
        return true;
      }

      final List<DFList> lists = filterPermLists(activatedNodes);
      if (lists.size() == activatedNodes.length) {
        final DFSchema schema = lists.get(0).getEntity().getSchema();
        for (DFList list : lists) {
          // Each list must not be locked forever and must belong to the same schema as the first
          // list, matching the single lock the runner takes.
          if (DIFUtilities.getLockable(list).isLockedForever() || !list.getEntity().getSchema().equals(schema)) {
            return false;
          }

          // A list on a calculated field disables the action for the whole selection.
          if (DFFields.isCalculated(list.getField())) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean asynchronous() {
    // `performAction` itself runs synchronously; the slow work is handed to the background runners
    // it starts.
    return false;
  }

  @Override
  public String getName() {
    return NbBundle.getMessage(ValidateListAction.class, "NAME_ValidateList");
  }

  @Override
  protected String iconResource() {
    return "com/im/ijc/core/resources/actions/ValidateList.png";
  }

  @Override
  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }
}
