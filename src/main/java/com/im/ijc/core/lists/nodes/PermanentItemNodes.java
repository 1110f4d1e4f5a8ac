/*
 * Builds the leaf nodes that show saved lists and saved queries in the explorer tree. Each node
 * registers itself as its item-operation provider. It also registers a vertex-state cookie when a
 * result set is supplied. PermList and PermQuery each add a small cookie that wraps their item,
 * and clipboard copy or cut passes that cookie to DatatransferSupport. For lists, copy and cut are
 * allowed only when the item's schema permits exporting data. Property changes on the item become
 * display-name and name change events, and cookie lookups this node cannot answer are passed on to
 * the parent node.
 */
package com.im.ijc.core.lists.nodes;

import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.friend.security.AccessControls;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.GiveOwnershipAction;
import com.im.ijc.core.api.actions.ShareAction;
import com.im.ijc.core.api.cookie.DFItemOperationProvider;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.datatransfer.DatatransferSupport;
import com.im.ijc.core.lists.actions.AddListToRSAction;
import com.im.ijc.core.lists.actions.ApplyQueryOrListAction;
import com.im.ijc.core.lists.actions.ConvertListAction;
import com.im.ijc.core.lists.actions.DeleteListOrQueryAction;
import com.im.ijc.core.lists.actions.EditListAction;
import com.im.ijc.core.lists.actions.ExportListAction;
import com.im.ijc.core.lists.actions.MakeItemTemporaryAction;
import com.im.ijc.core.lists.actions.RemoveListFromRSAction;
import com.im.ijc.core.lists.actions.ValidateListAction;
import com.im.ijc.core.nodes.DFSharedItemAbstractNode;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.RenameAction;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public abstract class PermanentItemNodes<T extends DFUserItem> 
        extends DFSharedItemAbstractNode<T> implements DFItemOperationProvider {
    
    /**
     * Children.LEAF keeps these nodes without children. Adding the node to its own cookie set lets
     * lookups for DFItemOperationProvider return the node itself. When rs is null no
     * VertexStateCookieImpl is registered, so a lookup for it falls through to the parent node.
     */
    PermanentItemNodes(T item, DFContainer<T> container, DFResultSet rs) {
        super(item, container, Children.LEAF);
        getCookieSet().add(this);
        if (rs != null) {
            getCookieSet().add(new VertexStateCookieImpl(rs));
        }
    }
    
    /**
     * Belongs to the container of lists of the list's entity; the node's cookie exposes the list
     * through PermanentListCookie.
     */
    static final class PermList extends PermanentItemNodes<DFList> {
        PermList (DFList list, DFResultSet rs) {
            super(list, list.getEntity().getLists(), rs);
            getCookieSet().add(new PermanentListCookieImpl(list));
            // A list built on a calculated field gets a warning tooltip instead of the default
            // short description.
            if(DFFields.isCalculated(list.getField())) {
                setShortDescription(NbBundle.getMessage(PermanentItemNodes.class, 
                    "HINT_ListForCalcFieldsWarning")); // NOI18N
            }
        }

        /**
         * The true flag marks a copy and false marks a cut. When export is denied for the item's
         * schema, the clipboard gets an IOException rather than a transferable.
         */
        public Transferable clipboardCopy() throws IOException {
            if(canCopy()) {
                return DatatransferSupport.createTransferable(getCookie(), true);
            }
            else {
                throw new IOException("Copy operation is not allowed."); // NOI18N
            }
        }

        public Transferable clipboardCut() throws IOException {
            if(canCut()) {
                return DatatransferSupport.createTransferable(getCookie(), false);
            }
            else {
                throw new IOException("Cut operation is not allowed."); // NOI18N
            }
        }
        
        /**
         * Looks up the concrete PermanentListCookieImpl class added in the constructor, then casts
         * it to the interface type.
         */
        protected PermanentListCookie getCookie() {
            return (PermanentListCookie)getCookieSet().getCookie(
                    PermanentListCookieImpl.class);
        }
        
        @Override
        protected String getNodeTypeName() {
            return NbBundle.getMessage(PermanentItemNodes.class, "NODE_List");
        }

        /**
         * The HTML keys end in "Html", which makes getDisplayName escape the list name before
         * formatting.
         */
        @Override
        public String getHtmlDisplayName() {
            return getDisplayName("FMT_ListNameHtml", // NOI18N
                    "FMT_ListNameOtherUserHtml"); // NOI18N
        }
        
        /**
         * The list name is escaped for HTML before formatting in the HTML display name only. The owner's format gets {size, name}. Another user's format gets {size,
         * name, owner username}, so both bundle keys must use those argument positions.
         */
        private String getDisplayName(String keyOwner, String keyOther) {
            DFList list=getItem();
            // The escaping choice comes from the key suffix: "FMT_ListNameHtml" escapes the name,
            // while "FMT_ListName" inserts it unchanged.
            String origName=keyOwner.endsWith("Html") ? IJCCoreUtils.formatStringForHtmlOutput(list.getName()) : list.getName();
            
            // The owner's format omits the owner; for a list owned by someone else, their username
            // is passed as the third argument.
            if(DIFUtilities.amIOwner(list)) { 
                return NbBundle.getMessage(PermanentItemNodes.class, 
                    keyOwner, new Object[]{
                        getItem().getSize(),
                        origName
                    });
            }
            else {
                return NbBundle.getMessage(PermanentItemNodes.class, 
                    keyOther, new Object[]{
                        getItem().getSize(),
                        origName,
                        DIFUtilities.getOwnerUsername(list)
                    });
            }
                
        }
        
        @Override
        public String getDisplayName() {
            return getDisplayName("FMT_ListName", "FMT_ListNameOtherUser"); // NOI18N
        }
        
        @Override
        public Action[] getActions(boolean context) {
            // Null entries become separators in the context menu. The same menu is returned
            // whether or not context is true.
            return new Action[]{
                SystemAction.get(ApplyQueryOrListAction.class),
                SystemAction.get(AddListToRSAction.class),
                SystemAction.get(RemoveListFromRSAction.class),
                null,
                SystemAction.get(EditListAction.class),
                SystemAction.get(ValidateListAction.class),
                null,
                SystemAction.get(ShareAction.class),
                SystemAction.get(GiveOwnershipAction.class), 
                null,
                SystemAction.get(ConvertListAction.class),
                SystemAction.get(ExportListAction.class),
                null,
                SystemAction.get(MakeItemTemporaryAction.class),
                null,
                SystemAction.get(CutAction.class),
                SystemAction.get(CopyAction.class),
                null,
                SystemAction.get(DeleteListOrQueryAction.class),
                SystemAction.get(RenameAction.class)
            };
        }
        
        /**
         * Copy and cut share one rule: the user must be allowed to export data from the schema
         * that holds the item.
         */
        @Override
        public boolean canCopy() {
            return AccessControls.canExportData(DFSchemas.find(getItem()));
        }

        @Override
        public boolean canCut() {
            return AccessControls.canExportData(DFSchemas.find(getItem()));
        }
        
    }//end static class PermList
    
    /**
     * Each getter reads from the wrapped list on every call, so a rename or value change shows
     * through the cookie without rebuilding it.
     */
    private static final class PermanentListCookieImpl implements PermanentListCookie {
        private final DFList list;
        private PermanentListCookieImpl(DFList list) {
            this.list=list;
        }
        @Override
        public String getName() {
            return list.getName();
        }

        @Override
        public DFEntity getEntity() {
            return list.getEntity();
        }

        @Override
        public List getValues() {
            return list.getValues();
        }

        @Override
        public DFList getItem() {
            return list;
        }

        @Override
        public DFField getField() {
            return list.getField();
        }
    }
    
    /**
     * Belongs to the container of queries of the query's data tree, with a PermanentQueryCookie
     * for data transfer.
     */
    static final class PermQuery extends PermanentItemNodes<DFQuery> {
        PermQuery (DFQuery query, DFResultSet rs) {
            super(query, query.getDataTree().getQueries(), rs);
            getCookieSet().add(new PermanentQueryCookieImpl(query));
        }
        
        @Override
        protected String getNodeTypeName() {
            return NbBundle.getMessage(PermanentItemNodes.class, "Node_Query");
        }
        
        @Override
        public String getDisplayName() {
            return IJCCoreUtils.getNameWithOwner(getItem(), PermanentItemNodes.class, 
                "FMT_PermQueryName", "FMT_PermQueryNameOtherUser"); // NOI18N
        }
        
        @Override
        public String getHtmlDisplayName() {
            return IJCCoreUtils.getNameWithOwner(getItem(), PermanentItemNodes.class, 
                "FMT_PermQueryNameHtml", "FMT_PermQueryNameOtherUserHtml"); // NOI18N
        }
        
         /**
          * The tooltip is the query expression's string form, rebuilt on each call so that it
          * follows edits to the expression.
          */
         @Override
        public String getShortDescription() {
            return getItem().getExpression().toString();
        }
        
        /**
         * Unlike PermList, this does no permission check before creating the transferable for copy
         * or cut.
         */
        @Override
        public Transferable clipboardCopy() throws IOException {
            return DatatransferSupport.createTransferable(getCookie(), true);
        }

        @Override
        public Transferable clipboardCut() throws IOException {
            return DatatransferSupport.createTransferable(getCookie(), false);
        }

        protected PermanentQueryCookie getCookie() {
            return (PermanentQueryCookie)getCookieSet().getCookie(
                    PermanentQueryCookieImpl.class);
        }

        @Override
        public Action[] getActions(boolean context) {
            return new Action[]{
                SystemAction.get(ApplyQueryOrListAction.class),
                null,
                SystemAction.get(MakeItemTemporaryAction.class),
                null,
                SystemAction.get(ShareAction.class),
                SystemAction.get(GiveOwnershipAction.class), 
                null,
                SystemAction.get(DeleteListOrQueryAction.class),
                SystemAction.get(RenameAction.class)
            };
        }
    }//end class PermQuery
    
    

    /**
     * Delegates every getter to the wrapped query at call time, the same way the list cookie does.
     */
    private static final class PermanentQueryCookieImpl 
            implements PermanentQueryCookie {
        private final DFQuery query;
        private PermanentQueryCookieImpl(DFQuery query) {
            this.query=query;
        }
        @Override
        public DFQuery getItem() {
            return query;
        }

        @Override
        public String getName() {
            return query.getName();
        }

        @Override
        public DFDataTree getDataTree() {
            return query.getDataTree();
        }

        @Override
        public DFTermExpression getExpression() {
            return query.getExpression();
        }

    }
    
    /**
     * Applying the list or query is the default action, which NetBeans runs when the node is
     * double-clicked.
     */
    @Override
    public Action getPreferredAction() {
        return SystemAction.get(ApplyQueryOrListAction.class);
    }

    /**
     * A null property name means an unspecified change, so the display name is refreshed. A
     * "values" change also refreshes it because the list display name includes the size.
     */
    @Override
    protected void itemPropertyChanged(PropertyChangeEvent evt) {
        super.itemPropertyChanged(evt);
        
        String pName=evt.getPropertyName();
        if(pName==null || "name".equals(pName) // NOI18N
                || "values".equals(pName)) { // NOI18N
            fireDisplayNameChange(null, null);
        }
        // Only a "name" change fires a name change, passing the old and new values cast to String.
        if(("name".equals(pName))) { // NOI18N
            fireNameChange((String)evt.getOldValue(), (String)evt.getNewValue());
        }
    }//end method itemPropertyChanged

    /**
     * A node created without a result set gets the parent's vertex-state cookie this way. The
     * result is null when nothing matches and there is no parent.
     */
    @Override
    public <T extends Cookie> T getCookie(Class<T> type) {
        T cake=super.getCookie(type);
        if(cake!=null) return cake;
        
        Node parentNode=getParentNode();
        return parentNode!=null ? parentNode.getCookie(type) : null;
    }

    /**
     * The delete key maps to the list/query delete action; every other key gets null, not the
     * superclass's action.
     */
    @Override
    public Action getAction(String actionKey) {
        if(("delete".equals(actionKey))) {return SystemAction.get(DeleteListOrQueryAction.class);}
        return null;
    }
    
}//end abstract class PermanentItemNodes
