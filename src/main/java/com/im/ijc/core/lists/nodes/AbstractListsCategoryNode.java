/*
 * Base folder node for the lists attached to one field. It carries the field's name and follows
 * renames of the field through a weak property listener. Its ListContainerCookie exposes the
 * permanence flag, the field's entity and the field, and paste handling passes it to
 * DatatransferSupport. Cookies not found on the node are taken from the parent node. The folder
 * itself cannot be copied or cut.
 */
package com.im.ijc.core.lists.nodes;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.core.api.cookie.ListContainerCookie;
import com.im.ijc.core.datatransfer.DatatransferSupport;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.datatransfer.PasteType;

abstract class AbstractListsCategoryNode extends AbstractNode implements PropertyChangeListener {
	
	private final ListContainerCookie listContainerCookie;
	
	AbstractListsCategoryNode(Children.Keys children, final DFField field, final boolean isPermanent) {
		super(children);
		
		setName(field.getName());
		// A weak listener, so the field does not keep this node reachable once the tree drops it.
		field.addPropertyChangeListener(WeakListeners.propertyChange(this, field));
		
		listContainerCookie = new ListContainerCookie() {
			
			@Override
			public boolean isPermanentListsContainer() {
				return isPermanent;
			}

			@Override
			public DFEntity getItem() {
				return field.getEntity();
			}

			@Override
			public DFField getField() {
				return field;
			}
		};
		getCookieSet().add(listContainerCookie);
		
		// Only lists on calculated fields get a tooltip, taken from the bundle.
		if (DFFields.isCalculated(field)) {
			setShortDescription(NbBundle.getMessage(AbstractListsCategoryNode.class, "HINT_ListForCalcFieldsWarning"));
		}
		
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("name".equals(evt.getPropertyName())) {
			setName((String)evt.getNewValue());
			// Subclasses build their HTML display name from getName(), so this event makes views
			// redraw it after the rename.
			fireDisplayNameChange(null, null);
		}
	}
	
	@Override
	public <T extends Node.Cookie> T getCookie(Class<T> type) {
		T cookie = super.getCookie(type);
		if (cookie != null) {
			return cookie;
		}
		// Falls back to the parent node, so context cookies reachable from the parent are also
		// visible from this folder.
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
	protected void createPasteTypes(final Transferable t, final List<PasteType> s) {
		// A matching paste type from DatatransferSupport is offered ahead of the inherited ones.
		PasteType p = DatatransferSupport.tryToFindPasteType(listContainerCookie, t);
		if (p != null) {
			s.add(p);
		}
		super.createPasteTypes(t, s);
	}
}
