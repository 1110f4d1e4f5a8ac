/*
 * Forwards schema validation to a separately registered CallableSystemAction and hands it the .ijs
 * file of the single selected schema node.
 */
package com.im.ijc.core.api.actions;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.io.File;

import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

// Runs the validator action registered through initAction against the selected schema's .ijs file.
//
// If no action was set to perform, does nothing.
public class ValidateSchemaAction extends AbstractToolbarCookieAction {
    /**
     * Key under which performAction stores the .ijs File in the validator action's values before
     * invoking it.
     */
    public static final String IJS_FILE = "ijsFile";

    /**
     * Static, so one registered validator serves every instance. It stays null until initAction is
     * called, and the action is disabled until then.
     */
    private static CallableSystemAction validatorAction = null;

    public static void initAction(CallableSystemAction action) {
	validatorAction = action;
    }

    @Override
    protected boolean enable(Node[] nodes) {
	// Enabled only when a validator is registered, the superclass check passes, and exactly one
	// node carrying a SchemaProviderCookie is selected.
	if (validatorAction != null && super.enable(nodes)) {
	    SchemaProviderCookie schemaCookie = findCookie(nodes);
	    return schemaCookie != null;
	}
	return false;
    }

    @Override
    protected void performAction(Node[] nodes) {
	// Same checks as enable; if either fails, the action silently does nothing.
	if (validatorAction == null) {
	    return;
	}
	SchemaProviderCookie schemaCookie = findCookie(nodes);
	if (schemaCookie == null) {
	    return;
	}

	FileObject fo = schemaCookie.getDataObject().getPrimaryFile();
	// The path is the primary file's disk path plus the suffix; for example, "/x/myschema" gives
	// "/x/myschema.ijs".
	File ijsFile = new File(org.openide.filesystems.FileUtil.toFile(fo).getPath() + ".ijs");
	validatorAction.putValue(IJS_FILE, ijsFile);
	validatorAction.performAction();
    }
    
    @Override
    protected boolean asynchronous() {
	// Returning false makes performAction run synchronously, so the validator is invoked in the
	// caller's thread.
	return false;
    }

    private static SchemaProviderCookie findCookie(Node[] nodes) {
	// Zero or several selected nodes give null, which disables the action.
	if (nodes.length != 1) {
	    return null;
	}
	return (SchemaProviderCookie) nodes[0].getCookie(SchemaProviderCookie.class);
    }

    @Override
    protected int mode() {
	return 8;
    }

    public String getName() {
	return NbBundle.getMessage(ValidateSchemaAction.class, "NAME_validateSchema");
    }

    @Override
    public HelpCtx getHelpCtx() {
	return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected Class[] cookieClasses() {
	return new Class[]{SchemaProviderCookie.class};
    }
}
