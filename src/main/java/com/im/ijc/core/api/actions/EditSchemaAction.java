package com.im.ijc.core.api.actions;

import com.im.commons.sharing.Roles;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.util.Collection;

import org.openide.actions.OpenAction;
import org.openide.cookies.OpenCookie;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.springframework.security.core.GrantedAuthority;

/**
 * The action to be performed for opening the schema, it is the same as the
 * open schema action except that it is enabled only if the current user has
 * the edit schema or admin role, or, without a login service, if the schema
 * is not locked forever.
 *
 */
public class EditSchemaAction extends OpenAction
{

    @Override
    protected Class[] cookieClasses()
    {
        return new Class[]
                {
                    OpenCookie.class
                };
    }

    @Override
    protected int mode()
    {
        // Every selected node must have an OpenCookie, but only the first node's schema is checked
        // below.
        return CookieAction.MODE_ALL;
    }

    @Override
    protected boolean enable(Node[] activatedNodes)
    {
        if (super.enable(activatedNodes))
        {
            // A node without a SchemaProviderCookie never enables the action.
            SchemaProviderCookie schemaCoookie =
                    (SchemaProviderCookie) activatedNodes[0].getCookie(
                    SchemaProviderCookie.class);
            if (schemaCoookie != null)
            {
                DFSchema schema =
                        schemaCoookie.getSchemaProvider(false).getState().getSchema();
                // A provider whose state holds no schema keeps the action disabled.
                if (schema != null)
                {
                    IJCUserLoginService loginService = DIFUtilities.findCapability(
                            schema, IJCUserLoginService.class);
                    if (loginService == null)
                    {
                        // Without a login service, roles cannot be checked, so the schema's lock
                        // state decides instead.
                        return !schema.getLockable().isLockedForever();
                    }
                    Collection<? extends GrantedAuthority>
                            myRoles = loginService.getMe().
                            getRoles();
                    // Either the EDIT_SCHEMA role or the ADMIN role is enough.
                    return myRoles.contains(Roles.EDIT_SCHEMA) ||
                            myRoles.contains(Roles.ADMIN);
                }
            }
        }
        return false;
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(
                EditSchemaAction.class, "EditSchemaAction_name");
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }
}
