/*
 * Renames the schema of the single node carrying a SchemaProviderCookie. enable first defers to
 * the superclass and then requires a schema that is not locked forever. performAction shows an
 * input dialog prefilled with the schema name. On OK with a non-blank, changed name, it sets that
 * name in a background runner that holds the schema's lockable.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Renames the selected DFSchema.
 *
 */
@SuppressWarnings("serial")
public class RenameDFSchemaAction extends AbstractToolbarCookieAction {
    
    /**
     * The only cookie type this action reacts to.
     */
    private static final Class<?>[] COOKIE_CLASSES = new Class<?>[] {SchemaProviderCookie.class };
    private static final HelpCtx HELP_CTX = new HelpCtx(RenameDFSchemaAction.class);

    @Override
    protected Class<?>[] cookieClasses() {
        return COOKIE_CLASSES;
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HELP_CTX;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(this.getClass(), "LABEL_RenameSchema");
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        DFSchema schema = findSchema(activatedNodes);

        // A null schema, as when the node lacks the cookie, skips the dialog entirely.
        if (schema != null) {
            NotifyDescriptor.InputLine nd = new NotifyDescriptor.InputLine(NbBundle.getMessage(
                    RenameDFSchemaAction.class, "LBL_newNameSchema"), NbBundle
                    .getMessage(RenameDFSchemaAction.class,
                    "TITLE_renameTheSchema"));
            nd.setInputText(schema.getName());
            if (DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.OK_OPTION) {
                // Trimming makes " Sales " equal to "Sales", so renaming "Sales" to " Sales " does
                // nothing, and input of only spaces is dropped.
                final String newName = nd.getInputText().trim();
                if (newName.length() > 0 && !newName.equals(schema.getName())) {
                    final DFSchema sc = schema;
                    String msg = NbBundle.getMessage(RenameDFSchemaAction.class, "LOCK_renamingSchema");
                    // The false flag matches the other schema and field edits in these actions.
                    UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(sc), msg, false) {
                        @Override
                        public void phase1InRequestProcessor() {
                            sc.setName(newName, getEnvironment());
                        }
                    };
                    runner.start();
                }
            }
        }
    }

    private DFSchema findSchema(Node[] activatedNodes) {
        // Only the first node is consulted, consistent with MODE_EXACTLY_ONE.
        SchemaProviderCookie cookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
        return cookie == null ? null : cookie.getSchemaProvider(false).getState().getSchema();
    }

    @Override
    public boolean enable(Node[] activatedNodes) {
        // The superclass check runs first, so activatedNodes[0] is read only once the cookie rules
        // have accepted the selection.
        if (!super.enable(activatedNodes)) {
            return false;
        }
        DFSchema s = findSchema(activatedNodes);
        if (s != null) {
            // A schema whose lockable is locked forever cannot be renamed, so the action is
            // disabled for it.
            return !DIFUtilities.getLockable(s).isLockedForever();
        } else {
            return false;
        }
    }
}
