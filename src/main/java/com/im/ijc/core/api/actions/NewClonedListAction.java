/*
 * Offers creation of a list cloned from an existing one, for the entity behind the single selected
 * node. The entity is found from whichever cookie the node carries, and the entity's list
 * new-types are then narrowed to those whose options are cloned-list options. The same narrowing
 * decides enablement, so the action stays disabled when the entity offers no cloning type. On
 * invocation the narrowed types go to the list wizard.
 */
package com.im.ijc.core.api.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.wizards.newdfitem.NewDFItemWizardIterator;

import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class NewClonedListAction extends AbstractToolbarCookieAction {
    @Override protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }
    
    @Override protected Class[] cookieClasses() {
        return new Class[] {GenericListCookie.class, VertexStateCookie.class, DataTreeCookie.class};
    }

    @Override protected void performAction(Node[] activatedNodes) {
        DFEntity entity = findEntity(activatedNodes);
        List<DFNewType<DFList>> newTypes = findClonedItemNewType(entity);
        NewDFItemWizardIterator.showWizard(entity, newTypes, null, NewDFItemWizardIterator.WizardType.LIST);
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // The inherited cookie check runs first; only then is the entity looked up, and it must
        // offer at least one cloned-list type.
        if (super.enable(activatedNodes)) {
            DFEntity entity = findEntity(activatedNodes);
            return !findClonedItemNewType(entity).isEmpty();
        }
        return false;
    }

    @Override public String getName() {
        return NbBundle.getMessage(NewClonedListAction.class, "NAME_addClonedList");
    }
    
    @Override public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    } 
    
    @Override protected boolean asynchronous() {
        return false;
    }
    
    /**
     * Resolves the entity by priority: a vertex state wins over a generic list, and the data tree
     * is used last, with the entity taken from its root vertex. Only the first node is read.
     */
    protected static DFEntity findEntity(Node[] activatedNodes) {
        Node n = activatedNodes[0];
        VertexStateCookie vsCake = n.getCookie(VertexStateCookie.class);
        if (vsCake != null) {
            return vsCake.getVertexState().getVertex().getEntity();
        }
        GenericListCookie glCake = n.getCookie(GenericListCookie.class);
        return glCake != null
                ? glCake.getEntity() 
                : n.getCookie(DataTreeCookie.class).getItem().getRootVertex().getEntity();
    }
    
    private static List<DFNewType<DFList>> findClonedItemNewType(DFEntity entity) {
        List<DFNewType<DFList>> newTypes = entity.getLists().getNewTypes();
        List<DFNewType<DFList>> filtered = new ArrayList();
        for (DFNewType<DFList> nt : newTypes) {
            // Keeps a type only when its options object is a cloned-list option. The result is a
            // new list built here, so the entity's own new-type list is left as it was.
            if (nt.getOptions() instanceof DFNewTypeWellKnownOptions.ClonedList) {
                filtered.add(nt);
            }
        }
        return filtered;
    }
}
