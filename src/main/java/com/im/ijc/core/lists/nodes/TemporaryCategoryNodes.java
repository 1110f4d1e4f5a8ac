/*
 * Builds the category folder nodes for temporary lists of an entity and temporary queries of a
 * data tree. Each category's children copy a container obtained from TemporaryListsAndQueries. The
 * keys are set from the container's items at construction and set again whenever the container
 * fires a change. Each key becomes a TempList or TempQuery node that shares the category's result
 * set.
 */
package com.im.ijc.core.lists.nodes;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.lists.TemporaryListsContainer;
import com.im.ijc.core.api.lists.TemporaryQueriesContainer;
import com.im.ijc.core.api.lists.TemporaryQuery;
import com.im.ijc.core.lists.actions.CreateListAction;
import com.im.ijc.core.lists.actions.ImportListAction;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.actions.PasteAction;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

class TemporaryCategoryNodes {
    private static final String FOLDER_ICON_LISTS_TEMPORARY=
        "com/im/ijc/core/resources/nodes/folderListsTemporary.png"; // NOI18N
    private static final String FOLDER_ICON_QUERIES_TEMPORARY=
        "com/im/ijc/core/resources/nodes/folderQueriesTemporary.png"; // NOI18N
    
    /**
     * Children are built from the entity's temporary lists, and the entity's id field is passed to
     * the base category node.
     */
    static class ListsCat extends AbstractListsCategoryNode {
        ListsCat (DFEntity entity, DFResultSet rs) {
            super(new TemporaryListsChildren(entity, rs), 
                entity.getIdField(), 
                false);
            setIconBaseWithExtension(FOLDER_ICON_LISTS_TEMPORARY);
        }//end constructor
        
        @Override
        public String getHtmlDisplayName() {
            // NbBundle looks up messages by package, so naming PermanentCategoryNodes.class, from
            // the same package, reads the same bundle.
            return NbBundle.getMessage(PermanentCategoryNodes.class, 
                    "NAME_TemporaryListsCategory",  // NOI18N
                    getName());
        }
        
        @Override
        public Action[] getActions(boolean context) {
            // Null is a menu separator; the menu offers creating, importing and pasting a list
            // into this category.
            return new Action[]{
                SystemAction.get(CreateListAction.class),
                SystemAction.get(ImportListAction.class),
                null,
                SystemAction.get(PasteAction.class),
            };
        }
    }//end static class ListsCat
    
    /**
     * The result set is passed to every TempList node created, so all of them share it.
     */
    private static class TemporaryListsChildren extends ChildrenKeys<TemporaryList> implements ChangeListener {
        private DFResultSet rs;
        TemporaryListsChildren(DFEntity entity, DFResultSet rs) {
            this.rs=rs;
            final TemporaryListsContainer container=TemporaryListsAndQueries.getListsFor(entity);
            setKeysInEDT(container.getItems());
            // WeakListeners holds this children object only weakly, so the container does not keep
            // it alive after the node tree drops it.
            container.addChangeListener(WeakListeners.change(this, container));
        }
        
        @Override
        protected Node[] createNodes(TemporaryList key) {
            return new Node[]{
                new TemporaryItemNodes.TempList(key, rs)
            };
        }

        @Override
        public void stateChanged(final ChangeEvent e) {
            // The event source is cast to TemporaryListsContainer, so this listener must only be
            // registered on such a container.
            final TemporaryListsContainer container=
                (TemporaryListsContainer)e.getSource();
            setKeysInEDT(container.getItems());
        }
    }//end inner class TemporaryListsChildren
    
    
    /**
     * The category name comes from the bundle rather than from a data tree property.
     */
    static class QueriesCat extends AbstractQueriesCategoryNode {
        QueriesCat (DFDataTree dataTree, DFResultSet rs) {
            super(new TemporaryQueriesChildren(dataTree, rs), false);
            setName(NbBundle.getMessage(TemporaryCategoryNodes.class, 
                    "NAME_TemporaryQueriesCategory")); // NOI18N
            setIconBaseWithExtension(FOLDER_ICON_QUERIES_TEMPORARY);
        }//end constructor

        @Override
        public <T extends Cookie> T getCookie(final Class<T> type) {
            T cake=super.getCookie(type);
            if(cake!=null) return cake;
            // Cookies this node cannot answer are looked up on the parent node.
            return getParentNode().getCookie(type);
        }

        /**
         * The temporary-queries folder cannot be copied or cut, even though its child query nodes
         * are on the clipboard.
         */
        @Override
        public boolean canCopy() {
            return false;
        }

        @Override
        public boolean canCut() {
            return false;
        }
        
        
        @Override
        public Action[] getActions(boolean context) {
            // An empty array gives this folder no context-menu entries.
            return new Action[]{};
        }
    }//end inner class QueriesCat
    
    private static class TemporaryQueriesChildren extends ChildrenKeys<TemporaryQuery> implements ChangeListener {
        private DFResultSet rs;
        TemporaryQueriesChildren(DFDataTree dataTree, DFResultSet rs) {
            this.rs=rs;
            // The container is looked up per data tree, so categories for the same tree observe
            // the same query container.
            TemporaryQueriesContainer container=TemporaryListsAndQueries.getQueriesFor(dataTree);
            setKeysInEDT(container.getItems());
            container.addChangeListener(WeakListeners.change(this, container));
        }
        
        @Override
        protected Node[] createNodes(final TemporaryQuery key) {
            return new Node[]{
                new TemporaryItemNodes.TempQuery(key, rs)
            };
        }

        @Override
        public void stateChanged(final ChangeEvent e) {
            // The cast requires this listener to be attached only to a TemporaryQueriesContainer,
            // as the constructor does.
            TemporaryQueriesContainer container=
                    (TemporaryQueriesContainer)e.getSource();
            setKeysInEDT(container.getItems());
        }
    }//end inner class TemporaryQueriesChildren
    
    
}//end class TemporaryCategoryNodes
