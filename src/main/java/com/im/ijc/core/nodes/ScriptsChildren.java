/*
 * Keeps a scripts folder's children in step with a DFScriptParent: addNotify sets keys from the
 * current scripts and then listens to the parent, and each "scripts" change resets the keys. Each
 * key is turned into a ScriptNode.
 */
package com.im.ijc.core.nodes;

import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.openide.nodes.Node;

public class ScriptsChildren extends ChildrenKeys<Object> implements PropertyChangeListener {

	private final DFScriptParent scriptParent;

	public ScriptsChildren(DFScriptParent scriptParent) {
		this.scriptParent = scriptParent;
	}

	@Override
	protected void addNotify() {
		super.addNotify();
		updateNodes(scriptParent);
		scriptParent.addPropertyChangeListener(this);
	}

	@Override
	protected Node[] createNodes(Object object) {
		// The keys are the parent's script items, so the cast expects each one to be a DFScript.
		return new Node[]{new ScriptNode((DFScript)object)};
	}

	private void updateNodes(DFScriptParent scriptParent) {
		setKeysInEDT(scriptParent.getScripts().getItems());
	}

	/**
	 * Implement property change method for {@link PropertyChangeListener}.
	 * @param evt the property change event.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Other property names are ignored, so only changes to the script list rebuild the
		// children.
		if ("scripts".equals(evt.getPropertyName())) {
			updateNodes(scriptParent);
		}
	}
}
