/*
 * Shows a modal dialog for the cherry picking list and then writes its values either to a new list
 * or into selected existing lists. If the panel's field is not the entity's ID field, the values
 * are first converted in a read-only background runner, and saving continues in its AWT phase.
 * Otherwise saving continues at once. Writing to existing lists runs in a read-write runner under
 * the entity's lockable. After either kind of write, the cherry picking list is cleared if the
 * panel asks for it.
 */
package com.im.ijc.core.lists.actions;

import com.google.common.collect.Lists;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.lists.TemporaryList;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Saves the cherry picking list in various ways.
 */
public class CherryPickingSaveAction extends CherryPickingAbstractAction {
  
  @Override
  public String getName() {
    return NbBundle.getMessage(CherryPickingSaveAction.class, "NAME_CherryPickingSave");
  }

  @Override
  protected String iconResource() {
    return "com/im/ijc/core/resources/actions/CherryPickingSave.png";
  }

  @Override
  protected void performAction(Node[] activatedNodes) {
    DFResultSet.VertexState vertexState = findVS(activatedNodes); 
    final DFEntity entity = vertexState.getVertex().getEntity();
    final TemporaryList cherryPickingList = findCherryPickingList(activatedNodes);

    JButton saveButton = new JButton(NbBundle.getMessage(CherryPickingSaveAction.class, "LBL_Save"));
    final CherryPickingSavePanel panel = new CherryPickingSavePanel(cherryPickingList, saveButton);
    String title = NbBundle.getMessage(CherryPickingSaveAction.class, "TITLE_SaveCherryPickingList"); // NOI18N
    // The dialog is modal, with the save button and cancel as options and the save button as the
    // initial value.
    DialogDescriptor dd = new DialogDescriptor(panel, title, true, new Object[] { saveButton, DialogDescriptor.CANCEL_OPTION },
      saveButton, DialogDescriptor.DEFAULT_ALIGN, new HelpCtx("cherry_picking"), null, true);
    Object ret = DialogDisplayer.getDefault().notify(dd);
    // Any result other than the save button, including cancel or closing the dialog, leaves all
    // lists untouched.
    if (ret != saveButton) {
      return;  //cancelled
    }
 
    // These values are IDs of the selection's entity, because the cherry picking list is keyed by
    // the ID field.
    final List origValues = cherryPickingList.getValues();
    final DFField targetField = panel.getSelectedField();
    // When the ID field itself is chosen, the values go through unchanged. Any other field first
    // needs a conversion from ID values into that field's values.
    if (!entity.getIdField().equals(targetField)) {
      String msg = NbBundle.getMessage(CherryPickingSaveAction.class, "MSG_ConvertingList");
      UIBackgroundRunnerRO convertRunner = new UIBackgroundRunnerRO(msg, true) { // NOI18N
        private List nList;
 
        @Override
        public void phase1InRequestProcessor() {
          nList = DIFUtilities.convertListValues(entity.getIdField(), targetField, origValues, false, getEnvironment());
        }
 
        @Override
        public void phase2InAWT() {
          // Saving resumes here with the converted values held by the runner.
          continueListSaving(panel, nList, cherryPickingList);                    
        }
      };
      convertRunner.start();
    }
    else {
      continueListSaving(panel, origValues, cherryPickingList);      
    }
  }

  private void continueListSaving(final CherryPickingSavePanel panel,
                                  final List values,
                                  final TemporaryList cpList) {
    DFField field = panel.getSelectedField();
    // The entity comes from the chosen field, which can differ from the selection's entity when
    // the values were converted.
    DFEntity entity = field.getEntity();
    if (panel.isSaveAsNewList()) {
      // Saving as a new list happens on the calling thread, and the cherry picking list is cleared
      // only after it, and only when it was saved.
      if (SaveAsListAction.saveList(panel.getNewListName(), false, values, entity, field)
          && panel.isClearCherryPickingList()) {
        cpList.setValues(Collections.<Comparable<?>>emptyList());
      }
      panel.rememberSettings();
    }
    else {
      String msg = NbBundle.getMessage(CherryPickingSaveAction.class, "MSG_ModifyingList");
      UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(entity, true), msg, true) {
        @Override
        public void phase1InRequestProcessor() {
          for (DFList targetList : panel.getSelectedExistingLists()) {
            Set newValues = new HashSet();
            // Example: with the target list {1,2,3} and the values {3,4}, ADD gives {1,2,3,4},
            // REMOVE gives {1,2} and OVERWRITE gives {3,4}.
            switch (panel.getModifyListOperation()) {
              case ADD: {
                newValues.addAll(targetList.getValues());
                newValues.addAll(values);
              } break;
              case REMOVE: {
                newValues.addAll(targetList.getValues());
                newValues.removeAll(values);
              } break;
              case OVERWRITE: {
                newValues.addAll(values);
              } break;
              default: throw new IllegalStateException();
            }
              
            // The result is sorted just as in sortAndSetValues, but it is stored with the runner's
            // environment.
            List result = Lists.newArrayList(newValues);
            Collections.sort(result);
            targetList.setValues(result, getEnvironment());
          }
          // Clearing comes only after every selected list has been written. An exception in the
          // loop skips both clearing and rememberSettings.
          if (panel.isClearCherryPickingList()) {
            cpList.setValues(Collections.emptyList());          
          }
          panel.rememberSettings();
        }
      };
      runner.start();
    }    
  }


  @Override
  protected boolean enableForInListState(InListState state, TemporaryList cherryPickingList) {
    // The action is enabled whenever the list has values, including for a directly selected list
    // with a null state.
    return !cherryPickingList.getValues().isEmpty();
  }

  @Override
  protected boolean enableForCherryWorkingListInSelection() {
    return true;
  }
}
