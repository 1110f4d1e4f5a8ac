/*
 * Shows one DFScript as a leaf node, giving the script and its parent's script collection to the
 * shared-item base class and putting a ScriptCookie in the cookie set so context actions can reach
 * the script. Names come from IJCCoreUtils formats that include owner details, and the preferred
 * action is the first non-null entry of the loaded action list.
 */
package com.im.ijc.core.nodes;

import com.im.df.api.ddl.DFScript;
import com.im.ijc.core.api.actions.GiveOwnershipAction;
import com.im.ijc.core.api.actions.ShareAction;
import com.im.ijc.core.api.cookie.ScriptCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;

import javax.swing.Action;

import org.openide.actions.DeleteAction;
import org.openide.actions.RenameAction;
import org.openide.nodes.Children;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

public class ScriptNode extends DFSharedItemAbstractNode<DFScript> {

	private final DFScript dfScript;

	public ScriptNode(final DFScript dfScript) {
		// Children.LEAF is used because a script has no child nodes; dfScript.getParent() must not
		// be null here.
		super(dfScript,dfScript.getParent().getScripts(),Children.LEAF);
		this.dfScript = dfScript;
		// The cookie hands back the same script instance the node was built for.
		getCookieSet().add(new ScriptCookie() {
			@Override
			public DFScript getItem() {
				return dfScript;
			}
		});
	}

    @Override
    public String getName() {
        return dfScript.getName();
    }

    @Override
    public String getHtmlDisplayName() {
        // Both HTML format keys are passed, and getNameWithOwner decides which of them applies to
        // this script.
        return IJCCoreUtils.getNameWithOwner(getItem(), ScriptNode.class, "FMT_ScriptNameHtml", "FMT_ScriptNameOtherUserHtml"); // NOI18N
    }

    @Override
    public String getDisplayName() {
        return IJCCoreUtils.getNameWithOwner(getItem(), ScriptNode.class, "FMT_ScriptName", "FMT_ScriptNameOtherUser"); // NOI18N
    }

	@Override
    protected String getNodeTypeName() {
        return NbBundle.getMessage(ViewNode.class, "Node_Script"); // NOI18N
    }

	@Override
	public Action[] getActions(boolean context) {
		return IJCCoreUtils.loadActionsForNode(	"GroovyScriptNode", // NOI18N
											   new Action[] {
											   },
											   new Action[] {
												   null,
												   SystemAction.get(ShareAction.class),
												   SystemAction.get(GiveOwnershipAction.class),
												   null,
												   SystemAction.get(DeleteAction.class),
												   SystemAction.get(RenameAction.class),
											   });
	}

	@Override
	public Action getPreferredAction() {
		Action[] actions = getActions(true);
		// Null entries are menu separators, so they are skipped; if every entry is null the method
		// returns null.
		for(Action a:actions){
			if(null!=a){
				return a;
			}
		}
		return null;
	}


}
