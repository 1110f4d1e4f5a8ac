package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.views.IJCWidget;

/**
 * Default implementation for actions having {@link IJCWidgetCookie} in
 * their lookup. Enablement follows the widget and its vertex state.
 */
public abstract class AbstractIJCWidgetCookieAction extends AbstractIJCAction {
    public AbstractIJCWidgetCookieAction(boolean listenOnWidget, boolean listenOnVertexState) {
        super(listenOnWidget, listenOnVertexState);
    }
    
    public AbstractIJCWidgetCookieAction() {
        // By default the action listens on the widget only, not on the vertex state.
        super(true, false);
    }
    
    @Override
    protected int mode() {
        return 8;
    }
    
    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[] {IJCWidgetCookie.class};
    }
    
    @Override
    protected boolean enableAccordingTo(DFResultSet.VertexState vs, IJCWidget widget) {
        // The vertex state found in the nodes is ignored. Only the widget's own vertex state is
        // checked.
        return enableAccordingToCurrentSelection(widget);
    }
    
    /**
     * Decides enablement from the widget and the widget's own vertex state.
     *
     * @param widget found widget or null
     * @return true if the action should be enabled
     */
    protected boolean enableAccordingToCurrentSelection(IJCWidget widget) {
        // A null widget gives a null vertex state, and enableAccordingToBasic turns that into
        // false.
        VertexState vs = widget == null ? null : widget.getVertexState();
        return enableAccordingToBasic(vs, widget);
    }
}
