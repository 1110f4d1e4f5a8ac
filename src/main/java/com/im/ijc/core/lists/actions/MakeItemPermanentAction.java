/*
 * Turns the selected temporary lists or temporary queries into permanent items. When
 * findCommonEntityForLists yields an entity, the nodes are treated as lists: a name is asked for
 * each one first, then a background runner creates each list from the temporary values and removes
 * the temporary list. Otherwise the nodes are treated as queries of one data tree, and each valid
 * expression is saved under its temporary name. The names and nodes lists are filled in step, so
 * the runner can pair them by index.
 */
package com.im.ijc.core.lists.actions;

import com.google.common.collect.Lists;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.query.Queries;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.cookie.TemporaryQueryCookie;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.api.lists.TemporaryQueriesContainer;
import com.im.ijc.core.api.lists.TemporaryQuery;
import com.im.ijc.core.api.options.ConfirmationsSettings;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.util.List;

import javax.swing.JButton;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Accepts nodes carrying temporary list or temporary query cookies and reports itself as a
 * temporary-to-permanent switch.
 */
public class MakeItemPermanentAction extends AbstractSwitchItemAction {
   
    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[] {TemporaryListCookie.class, TemporaryQueryCookie.class};
    }
    
    @Override
    protected void performAction(final Node[] activatedNodes) {
        // find out entity for activated nodes
        final DFEntity entity = findCommonEntityForLists(activatedNodes);
        // if entity is not null, those are lists
        if (entity != null) {
            // retrieve lists container for this entity
            final TemporaryListsContainer container = TemporaryListsAndQueries.getListsFor(entity);
            
            // collect all the names
            final List<String> names = Lists.newArrayList();
            // Only nodes that got a name are added here, so nodes.get(i) always pairs with
            // names.get(i).
            final List<Node> nodes = Lists.newArrayList();
            for (Node n : activatedNodes) {
                
                // retrieve cookie
                TemporaryListCookie cake = n.getCookie(TemporaryListCookie.class);
                // The temporary list's own name is offered as the default in the naming dialog.
                TemporaryList temporaryList = cake.getList();
                
                // ask for item name
                String name = askForName(entity, temporaryList.getName());
                // A null name stops the loop, so this list and all later ones stay temporary,
                // while earlier named ones are still converted; for example, cancelling on the
                // second of three lists converts only the first.
                if (name == null) {
                    // unable to get name, break
                    break;
                }
                // add node and name
                nodes.add(n);
                names.add(name);
            }
            
            // The count is the number of lists actually named, not the number selected.
            String msg = NbBundle.getMessage(MakeItemPermanentAction.class, "MSG_MakingListPermanent", nodes.size());
            // All naming dialogs are finished before this runner starts, and the item creation
            // happens in phase1InRequestProcessor against the entity's lockable.
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(entity, true), msg, false) {

                @Override
                public void phase1InRequestProcessor() {
                    for (int i = 0; i < nodes.size(); ++i) {
                        Node n = nodes.get(i);

                        // The new-list type is looked up again for every list; if none is found,
                        // the loop ends and the remaining lists stay temporary.
                        DFNewType<DFList> nt = IJCCoreUtils.findNewListNT(entity);
                        if (nt == null) {
                            break;
                        }

                        // get options and setup the name and values
                        DFNewTypeWellKnownOptions.NewList options = (DFNewTypeWellKnownOptions.NewList) nt.getOptions();
                        TemporaryListCookie cake = n.getCookie(TemporaryListCookie.class);
                        TemporaryList temporaryList = cake.getList();
                        // The permanent list takes the temporary values but always uses the
                        // entity's ID field, whatever field the temporary list had.
                        options.setValues(cake.getList().getValues());
                        options.setField(entity.getIdField());
                        options.setNewDFItemNameSafe(names.get(i));

                        // create model
                        nt.create(getEnvironment());

                        // remove from temporary container
                        if (temporaryList.canDelete()) {
                            // The temporary list is removed only after create returns and only
                            // when it reports canDelete; otherwise it stays alongside the new
                            // permanent list.
                            container.removeItem(temporaryList);
                        }
                    }
                }
            };
            runner.start();
            
        } // otherwise they are queries
        else {
            // Query branch: all selected queries are expected to belong to one common data tree.
            final DFDataTree dataTree = findCommonDTForQueries(activatedNodes);
            final TemporaryQueriesContainer container = TemporaryListsAndQueries.getQueriesFor(dataTree);
            
            // This count uses every selected node, including queries later skipped as invalid.
            String msg = NbBundle.getMessage(MakeItemPermanentAction.class, "MSG_MakingQueryPermanent", activatedNodes.length);
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(dataTree, true), msg, false) {

                @Override
                public void phase1InRequestProcessor() {
                    
                    for (Node n : activatedNodes) {

                        DFNewType<DFQuery> nt = IJCCoreUtils.findNewQueryNT(dataTree);
                        if (nt == null) {
                            break;
                        }

                        DFNewTypeWellKnownOptions.NewQuery options = (DFNewTypeWellKnownOptions.NewQuery) nt.getOptions();

                        TemporaryQueryCookie cake = n.getCookie(TemporaryQueryCookie.class);
                        TemporaryQuery temporaryQuery = cake.getQuery();
                        DFTermExpression expression = temporaryQuery.getExpression();

                        // validate query
                        TermErrors errors = expression.validate(dataTree);
                        // An invalid expression is reported and skipped with continue, so the
                        // other queries are still saved and this temporary query is kept.
                        if (errors.hasErrors()) {
                            Queries.reportErrors(errors, getEnvironment());
                            continue;
                        }

                        options.setExpression(expression);
                        // Queries keep their temporary names without any naming dialog.
                        options.setNewDFItemNameSafe(temporaryQuery.getName());

                        nt.create(getEnvironment());

                        // remove from temporary container
                        container.removeItem(temporaryQuery);
                    }
                }
            };
            runner.start();
        }
    }
    
    /**
     * By default ask for item name when saving the temporary item to permanent item.
     * 
     * @param entity entity for which to make item
     * @param name default name for item
     * @return
     */
    private String askForName(DFEntity entity, String name) {
        // With the never-ask setting on, the default name is returned unchanged and no dialog is
        // shown.
        if (ConfirmationsSettings.getNeverAskForItemNameWhenMakingPermanent()) {
            // we should return default name
            return name;
        }
        
        DFNewType<DFList> nt = IJCCoreUtils.findNewListNT(entity);
        if (nt == null) {
            return null;
        }

        // These options are used only to validate the typed name inside the panel, which writes
        // each edit into them.
        DFNewTypeWellKnownOptions.NewList options = (DFNewTypeWellKnownOptions.NewList) nt.getOptions();
        options.setField(entity.getIdField());
        
        JButton makePermanentButton = new JButton(NbBundle.getMessage(MakeItemPermanentAction.class, "LBL_MakePermanent"));
        String question = NbBundle.getMessage(MakeItemPermanentAction.class, "MSG_renameTheList");
        MakeItemPermanentConfirmPanel panel = new MakeItemPermanentConfirmPanel(question, makePermanentButton, options, name);
        
        DialogDescriptor dd = new DialogDescriptor(panel,
                                    NbBundle.getMessage(MakeItemPermanentAction.class, "TITLE_renameTheList"),
                                    true,
                                    new Object[]{makePermanentButton, DialogDescriptor.CANCEL_OPTION},
                                    makePermanentButton,
                                    DialogDescriptor.DEFAULT_ALIGN,
                                    HelpCtx.DEFAULT_HELP,
                                    null,
                                    true);
        dd.setMessageType(DialogDescriptor.QUESTION_MESSAGE);
        Object ret = DialogDisplayer.getDefault().notify(dd);
        
        // The never-ask choice is saved even when the user cancels the dialog.
        if (panel.isNeverAskChecked()) {
            // set the never ask flag
            ConfirmationsSettings.setNeverAskForItemNameWhenMakingPermanent(true);
        }
        
        // The name is read from the options that the panel updated, and null signals a cancel.
        return ret == makePermanentButton ? options.getNewDFItemName() : null;
    }
    
    @Override
    protected boolean isTempToPerm() {
        // Tells the superclass that this action moves items from temporary to permanent.
        return true;
    }
    
    @Override
    public String getName () {
        return NbBundle.getMessage(MakeItemPermanentAction.class, "NAME_MakePermanent");
    }
    
}
