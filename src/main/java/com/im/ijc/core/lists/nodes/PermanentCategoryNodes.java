/*
 * Node types for the permanent part of the tree: a lists folder per field and a queries folder per
 * data tree, each with child keys taken from the model. Each child set reads its items once on
 * construction, then re-sorts them whenever the owner fires "lists" or "queries", using the
 * event's new value as the complete item list. Lists are shown only under the folder whose field
 * they belong to.
 */
package com.im.ijc.core.lists.nodes;

import com.google.common.collect.Lists;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.actions.NewClonedListAction;
import com.im.ijc.core.api.actions.NewClonedQueryAction;
import com.im.ijc.core.api.util.SharedDFItemComparator;
import com.im.ijc.core.lists.actions.CreateListAction;
import com.im.ijc.core.lists.actions.ImportListAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;

import org.openide.actions.PasteAction;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

class PermanentCategoryNodes {
	
    private static final String FOLDER_ICON_LISTS_PERMANENT     = "com/im/ijc/core/resources/nodes/folderListsPermanent.png"; // NOI18N
    private static final String FOLDER_ICON_QUERIES_PERMANENT   = "com/im/ijc/core/resources/nodes/folderQueriesPermanent.png"; // NOI18N
	
	/**
	 * Folder of permanent lists for one field. Its HTML name comes from the bundle with the field
	 * name filled in, so it follows renames made by the base class.
	 */
	static class ListsCat extends AbstractListsCategoryNode {
		
		ListsCat(DFEntity entity, DFResultSet rs, DFField field) {
			super(new PermanentListsChildren(entity, rs, field), field, true);
			setIconBaseWithExtension(FOLDER_ICON_LISTS_PERMANENT);
		}
		
		@Override
		public String getHtmlDisplayName() {
			return NbBundle.getMessage(PermanentCategoryNodes.class, "NAME_PermanentListsCategory", getName());
		}
		
		@Override
		public Action[] getActions(boolean context) {
			// The null entry is a separator, placing Paste in its own group after the list
			// creation actions.
			return new Action[] {
				SystemAction.get(CreateListAction.class),
				SystemAction.get(ImportListAction.class),
				SystemAction.get(NewClonedListAction.class),
				null,
				SystemAction.get(PasteAction.class)
			};
		}
	}
	
	/**
	 * Folder of the data tree's permanent queries, with a fixed name from the bundle.
	 */
	static class QueriesCat extends AbstractQueriesCategoryNode {
		
		QueriesCat(DFDataTree dataTree, DFResultSet rs) {
			super(new PermanentQueriesChildren(dataTree, rs), true);
			setName(NbBundle.getMessage(PermanentCategoryNodes.class, "NAME_PermanentQueriesCategory"));
			setIconBaseWithExtension(FOLDER_ICON_QUERIES_PERMANENT);
		}
		
		@Override
		public <T extends Cookie> T getCookie(Class<T> type) {
			T cookie = super.getCookie(type);
			if (cookie != null) {
				return cookie;
			}
			// Same parent fallback as the base class.
			return getParentNode().getCookie(type);
		}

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
			return new Action[] {
				SystemAction.get(NewClonedQueryAction.class)				
			};
		}
		
	}
	
	/**
	 * Children are the entity's lists whose field equals this folder's field. Each one becomes a
	 * PermList node that shares the result set.
	 */
	private static class PermanentListsChildren extends ChildrenKeys<DFList> implements PropertyChangeListener {
		
		private DFResultSet rs;
		private DFEntity entity;
		private DFField field;

		PermanentListsChildren(DFEntity entity, DFResultSet rs, DFField field) {
			this.rs = rs;
			this.entity = entity;
			// A null field means the id field, matching how the other entry points treat it.
			this.field = field != null ? field : entity.getIdField();
			updateKeys(entity.getLists().getItems());
			entity.addPropertyChangeListener(WeakListeners.propertyChange(this, entity));
		}
		
		@Override
		protected Node[] createNodes(DFList key) {
			return new Node[] {new PermanentItemNodes.PermList(key, rs)};
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("lists".equals(evt.getPropertyName())) {
				// The event's new value is taken as the full list of the entity's lists.
				updateKeys((List<DFList>)evt.getNewValue());
			}
		}
		
		private void updateKeys(List<DFList> values) {
			List<DFList> tempList = new ArrayList<DFList>(values);

			// The comparator gets the full list, including lists of other fields. Sorting happens
			// before filtering, so the kept lists keep their relative order from the whole sorted
			// list.
			Comparator<DFList> sharedComparator = new SharedDFItemComparator<DFList>(values, entity);
			Collections.sort(tempList, sharedComparator);
			
			List<DFList> filterdList = Lists.newArrayList();
			
			for (DFList list : tempList) {
				if (list.getField().equals(field))
					filterdList.add(list);
			}
			
			setKeysInEDT(filterdList);
		}
	}
	
	/**
	 * Children are every query of the data tree, re-sorted on each "queries" event, and each one
	 * becomes a PermQuery node.
	 */
	private static class PermanentQueriesChildren extends ChildrenKeys<DFQuery> implements PropertyChangeListener {
		
		private DFResultSet rs;
		private DFDataTree dataTree;

		PermanentQueriesChildren(DFDataTree dataTree, DFResultSet rs) {
			this.rs = rs;
			this.dataTree = dataTree;
			updateKeys(dataTree.getQueries().getItems());
			dataTree.addPropertyChangeListener(WeakListeners.propertyChange(this, dataTree));
		}
		
		@Override
		protected Node[] createNodes(DFQuery key) {
			return new Node[] {new PermanentItemNodes.PermQuery(key, rs)};
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("queries".equals(evt.getPropertyName())) {
				updateKeys((List<DFQuery>)evt.getNewValue());
			}
		}
		
		private void updateKeys(List<DFQuery> values) {
			List<DFQuery> tempList = new ArrayList<DFQuery>(values);

			// Queries are ordered by SharedDFItemComparator, which is given the query list and the
			// data tree.
			Comparator<DFQuery> sharedComparator = new SharedDFItemComparator<DFQuery>(values, dataTree);
			Collections.sort(tempList, sharedComparator);
			
			setKeysInEDT(tempList);
		}
		
	}
	
}
