/*
 * Offers creation of a query cloned from an existing one, for the data tree behind the single
 * selected node. The data tree is found from whichever cookie the node carries, and its query
 * new-types are narrowed to those whose options are cloned-query options. The same narrowing
 * decides enablement, so the action stays disabled when the tree offers no cloning type. On
 * invocation the narrowed types go to the query wizard.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.GenericQueryCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class NewClonedQueryAction extends AbstractToolbarCookieAction {
    @Override protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }
    
    @Override protected Class[] cookieClasses() {
        return new Class[] {GenericQueryCookie.class, VertexStateCookie.class, DataTreeCookie.class};
    }

    @Override protected void performAction(Node[] activatedNodes) {
        DFDataTree dataTree = findDataTree(activatedNodes);
        List<DFNewType<DFQuery>> newTypes = findClonedItemNewType(dataTree);
        NewDFItemWizardIterator.showWizard(dataTree, newTypes, null, NewDFItemWizardIterator.WizardType.QUERY);
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // The inherited cookie check runs first; after that the data tree must offer at least one
        // cloned-query type.
        if (super.enable(activatedNodes)) {
            DFDataTree dataTree = findDataTree(activatedNodes);
            return !findClonedItemNewType(dataTree).isEmpty();
        }
        return false;
    }

    @Override public String getName() {
        return NbBundle.getMessage(NewClonedQueryAction.class, "NAME_addClonedQuery");
    }
    
    @Override public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    } 
    
    @Override protected boolean asynchronous() {
        return false;
    }
    
    /**
     * Resolves the data tree by priority: a vertex state gives its result set's data tree, a
     * generic query gives its own data tree, and otherwise the data-tree cookie's item is the tree
     * itself.
     */
    private static DFDataTree findDataTree(Node[] activatedNodes) {
        Node n = activatedNodes[0];
        VertexStateCookie vsCake = n.getCookie(VertexStateCookie.class);
        if (vsCake != null) {
            return vsCake.getVertexState().getResultSet().getDataTree();
        }
        GenericQueryCookie qCookie = n.getCookie(GenericQueryCookie.class);
        return qCookie != null ? qCookie.getDataTree() : n.getCookie(DataTreeCookie.class).getItem();
    }
    
    private static List<DFNewType<DFQuery>> findClonedItemNewType(DFDataTree dataTree) {
        List<DFNewType<DFQuery>> newTypes = dataTree.getQueries().getNewTypes();
        List<DFNewType<DFQuery>> filtered = new ArrayList();
        for (DFNewType<DFQuery> nt : newTypes) {
            // Only cloned-query options pass. The returned list is newly built, so the data tree's
            // query new-types are not changed.
            if (nt.getOptions() instanceof DFNewTypeWellKnownOptions.ClonedQuery) {
                filtered.add(nt);
            }
        }
        return filtered;
    }
}
