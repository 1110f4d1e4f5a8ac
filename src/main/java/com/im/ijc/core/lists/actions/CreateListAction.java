/*
 * Creates a new list by opening the list values editor and saving whatever it returns. The
 * selected node supplies the starting entity, field and list type, depending on whether it is a
 * list container, an existing list or a vertex state. The editor may change the name, type, field
 * and values, and the result is passed to SaveAsListAction.saveList.
 */
package com.im.ijc.core.lists.actions;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.AbstractToolbarCookieAction;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.ListContainerCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.lists.edit.ListValuesEditor;
import com.im.ijc.core.lists.edit.ListValuesEditor.ListDataHolder;
import com.im.ijc.core.lists.edit.ListValuesEditor.ListType;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public final class CreateListAction extends AbstractToolbarCookieAction {

    @Override
    protected String iconResource() {
        return "com/im/ijc/core/resources/actions/CreateList.png";
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        // The entity and the simple class name "CreateListAction" form a per-entity check that
        // must pass in addition to the inherited enable rules.
        DFEntity entity = findEntity(activatedNodes);
        String actionName = this.getClass().getSimpleName();
        return super.enable(activatedNodes) && DIFUtilities.isItemActionEnabled(entity, actionName);
    }

    @Override
    protected void performAction(Node[] activatedNodes) {

        // These defaults stay in place for a vertex-state node, except for the entity.
        DFEntity entity = null;
        DFField field = null;
        ListType listType = ListType.UNKNOWN;
        // The cookies are tried in a fixed order (container, list, vertex state), and the first
        // one found decides the seed values.
        ListContainerCookie listContainerCookie = activatedNodes[0].getCookie(ListContainerCookie.class);
        if (listContainerCookie != null) {
            entity = listContainerCookie.getItem();
            // The container tells whether it holds permanent or temporary lists, and it also
            // supplies the field.
            listType = listContainerCookie.isPermanentListsContainer()
                             ? ListType.PERMANENT
                             : ListType.TEMPORARY;
            field = listContainerCookie.getField();
        } else {
            GenericListCookie genericListCookie = activatedNodes[0].getCookie(GenericListCookie.class);
            if (genericListCookie != null) {
                entity = genericListCookie.getEntity();
                // A temporary list is tied to the entity id field.
                if (activatedNodes[0].getCookie(TemporaryListCookie.class) != null) {
                    listType = ListType.TEMPORARY;
                    field = entity.getIdField();
                } else if (activatedNodes[0].getCookie(PermanentListCookie.class) != null) {
                    // A permanent list brings the field it was stored on.
                    listType = ListType.PERMANENT;
                    field = activatedNodes[0].getCookie(PermanentListCookie.class).getItem().getField();
                }
            } else {
                // Reached only when neither of the two cookies above is present; the entity comes
                // from the vertex behind the state, and the field and type stay at their defaults.
                VertexStateCookie vertexStateCookie = activatedNodes[0].getCookie(VertexStateCookie.class);
                entity = vertexStateCookie.getVertexState().getVertex().getEntity();
            }
        }
        ListDataHolder ret = ListValuesEditor.openEditorForNewList(entity, field, listType);
        // null means the editor was closed without producing a list.
        if (ret != null) {
            // The entity comes from the node, but the name, type, field and values all come from
            // the editor's result.
            SaveAsListAction.saveList(ret.getName(), ret.getType() == ListType.TEMPORARY, ret.getValues(), entity, ret.getField());
        }
    }

    @Override
    protected int mode() {
        // The action requires exactly one selected node.
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(CreateListAction.class, "NAME_CreateList");
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{ListContainerCookie.class, GenericListCookie.class, VertexStateCookie.class};
    }

    @Override
    protected void initialize() {
        super.initialize();
        // disable NetBeans from automatically putting icon into popup menu
        putValue("noIconInMenu", Boolean.TRUE);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        // performAction runs synchronously in the invoking thread rather than in a background
        // request processor.
        return false;
    }
}
