/*
 * Root node of the lists and queries tree for an entity and an optional data tree. Its children
 * are ordered as follows: temporary and permanent query folders (only when a data tree is given),
 * the temporary lists folder, the id field's permanent lists folder, then one folder for each
 * other field that has at least one list, in comparator order. The keys are rebuilt whenever the
 * entity fires "lists". Cookie lookups that fail on the root go to a context node built from the
 * data tree, or from the entity if there is no data tree.
 */
package com.im.ijc.core.lists.nodes;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.util.SharedDFItemComparator;
import com.im.ijc.core.ds.SchemaEditorNodes;
import com.im.ijc.core.nodes.DataTreeNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public class ListsAndQueriesRootNode extends AbstractNode {

	/**
	 * Stays null when both dt and entity are null, and then getCookie returns null for anything
	 * not set on this node.
	 */
	private Node origContextNode;
	
	public ListsAndQueriesRootNode(DFResultSet rs, DFDataTree dt, DFEntity entity) {
		super(new RootListsAndQueriesChildren(rs, dt, entity));
		
		if (dt != null) {
			origContextNode = new DataTreeNode(dt);
		} else if (entity != null) {
			origContextNode = new SchemaEditorNodes.EntityNode(entity, null);
		}
	}

	@Override
	public <T extends Cookie> T getCookie(Class<T> type) {
		T cookie = super.getCookie(type);
		if (cookie != null) {
			return cookie;
		}
		return origContextNode != null ? origContextNode.getCookie(type) : null;
	}
	
	private static class RootListsAndQueriesChildren extends ChildrenKeys<Object> implements PropertyChangeListener {
		
		/**
		 * Fixed key objects that createNodes tests by identity. Any other key is a DFField.
		 */
		private static Object KEY_TEMP_Q = new Integer(1);
		private static Object KEY_PERM_Q = new Integer(2);
		private static Object KEY_TEMP_L = new Integer(3);

		private DFResultSet rs;
		private DFDataTree dt;
		private DFEntity entity;
		
		RootListsAndQueriesChildren(DFResultSet rs, DFDataTree dt, DFEntity entity) {
			this.rs = rs;
			this.dt = dt;
			this.entity = entity;
			updateKeys();
			// The entity is dereferenced here, so this child set needs a non-null entity.
			entity.addPropertyChangeListener(WeakListeners.propertyChange(this, entity));
		}

		private void updateKeys() {
			List keys = new ArrayList();
			if (dt != null) {
				keys.add(KEY_TEMP_Q);
				keys.add(KEY_PERM_Q);
			}
			keys.add(KEY_TEMP_L);
			// The id field always gets a folder, even with no lists. It is removed from usedFields
			// below so it is not added twice.
			keys.add(entity.getIdField());
			Set<DFField> usedFields = new HashSet<DFField>();
			List<DFList> lists = entity.getLists().getItems(); 
			for (DFList list : lists) {
				usedFields.add(list.getField());
			}
			usedFields.remove(entity.getIdField());
			List<DFField> sortedFields = new ArrayList<DFField>(usedFields);
			// Field folders after the id field are ordered by SharedDFItemComparator, which is
			// given the fields and the entity.
			Collections.sort(sortedFields, new SharedDFItemComparator(sortedFields, entity));
			keys.addAll(sortedFields);
			
			setKeysInEDT(keys);
		}

		@Override
		protected Node[] createNodes(Object key) {
			Node n = null;
			if (key == KEY_TEMP_Q) {
				n = new TemporaryCategoryNodes.QueriesCat(dt, rs);
				
			} else if (key == KEY_PERM_Q) {
				n = new PermanentCategoryNodes.QueriesCat(dt, rs);
				
			} else if (key == KEY_TEMP_L) {
				n = new TemporaryCategoryNodes.ListsCat(entity, rs);
				
			} else {
				// Every key that is not one of the three markers is a field that gets its own
				// permanent lists folder.
				n = new PermanentCategoryNodes.ListsCat(entity, rs, (DFField)key);
				
			}
			return new Node[] {n};
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("lists".equals(evt.getPropertyName())) {
				updateKeys();
			}
		}
	}
	
}
