/* Stand-in for the absent URL module: the URL task "OpenURLAction", opening the views a URL names. */
package com.im.ijc.stubs.upper.url;

import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.url.URLContent;
import com.im.ijc.core.api.url.URLTask;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import org.openide.util.NbBundle;

/** Registered in the default Lookup (META-INF/services/com.im.ijc.core.api.url.URLTask). */
public final class OpenURLTask extends URLTask {

    public static final String CODE_NAME = "OpenURLAction";

    @Override
    public String getCodeName() {
        return CODE_NAME;
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(OpenURLTask.class, "LBL_OpenURLAction");
    }

    @Override
    public String getDescription() {
        return NbBundle.getMessage(OpenURLTask.class, "DESC_OpenURLAction");
    }

    @Override
    public void perform(URLContent content) {
        for (DFView view : content.getDFViews()) {
            AbstractViewTopComponent.getViewRegistry().open(view);
        }
    }

    @Override
    public boolean isEnabled(URLContent content) {
        return !content.getDFViews().isEmpty();
    }
}
