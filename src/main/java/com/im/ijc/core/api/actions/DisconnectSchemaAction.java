/*
 * Disconnects a schema provider. performAction first closes every view window registered for the
 * provider's data object, then calls closeSchema. closeSchema obtains the provider's lock, wraps
 * it in a UI edit environment and closes the schema on a background runner, whose final phase
 * releases the lock and finishes the feedback. If the lock cannot be obtained, the user is told
 * the schema cannot be disconnected. enable admits one node with a SchemaProviderCookie whose
 * provider state is not initial.
 */
package com.im.ijc.core.api.actions;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.ui.Dialogs;
import com.im.df.api.DFSchemaProvider;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.UIEnvironmentRW;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.TopComponent;

public class DisconnectSchemaAction extends AbstractToolbarCookieAction
{

    @Override
    protected int mode()
    {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class[] cookieClasses()
    {
        return new Class[]
                {
                    SchemaProviderCookie.class
                };
    }

    @Override
    protected void performAction(Node[] activatedNodes)
    {
        SchemaProviderCookie cake = findCookie(activatedNodes);
        if (cake == null)
        {
            return;
        }
        // Views tied to this data object are closed first, before their schema is closed.
        for (TopComponent tc : AbstractViewTopComponent.getViewRegistry().getTCs(cake.getDataObject()))
        {
            tc.close();
        }
        closeSchema(cake.getSchemaProvider(false));
    }

    /**
     * The caller gets control back as soon as the runner is started, while the schema closes in
     * the background.
     */
    public static final void closeSchema(final DFSchemaProvider provider)
    {
        DFLock lock = null;
        DFEnvironmentRW env = null;
        try
        {
            String reason = NbBundle.getMessage(DisconnectSchemaAction.class, "MSG_Disconnecting");
            lock = provider.getLockable().obtainLock(reason);
            env = new UIEnvironmentRW(lock, reason, false);
            // These final copies exist because lock and env are reassigned above, so the anonymous
            // runner could not capture them directly.
            final DFLock lock2 = lock;
            final DFEnvironmentRW env2 = env;

            BackgroundRunner
                    runner = new BackgroundRunner()
            {
                @Override
                public void phase1InRequestProcessor()
                { provider.closeSchema(env2);
                }

                @Override
                public void phase1Finally()
                {
                    if (lock2 != null)
                    {
                        lock2.release();
                    }
                    if (env2 != null)
                    {
                        env2.getFeedback().finish();
                    }
                }
            };
            runner.start();
        }
        catch (AlreadyLockedException exc)
        {
            // Reached when obtainLock refuses. lock and env may still be null here, which is why
            // each is checked before cleanup, and the user only gets an informational message.
            if (lock != null)
            {
                lock.release();
            }
            if (env != null)
            {
                env.getFeedback().finish();
            }
            Dialogs.showInfo(NbBundle.getMessage(DisconnectSchemaAction.class, "MSG_CannotDisconned"));
        }
    }

    @Override
    public String getName()
    {
        return NbBundle.getMessage(DisconnectSchemaAction.class, "NAME_DisconnectAction");
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    private static SchemaProviderCookie findCookie(Node[] nodes)
    {
        if (nodes.length != 1)
        {
            return null;
        }
        return (SchemaProviderCookie) nodes[0].
                getCookie(SchemaProviderCookie.class);
    }

    @Override
    public boolean enable(Node[] activatedNodes)
    {
        if (super.enable(activatedNodes))
        {
            SchemaProviderCookie cake = findCookie(activatedNodes);
            // The action is offered only after the provider has left its initial state.
            return !cake.getSchemaProvider(false).getState().isInitial();
        }
        return false;
    }

    @Override
    protected boolean asynchronous()
    {
        return false;
    }
}
