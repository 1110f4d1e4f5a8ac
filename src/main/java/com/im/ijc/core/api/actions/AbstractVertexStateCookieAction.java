package com.im.ijc.core.api.actions;

import com.im.df.api.dml.DFResultSet;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.views.IJCWidget;

/**
 * A class extending AbstractIJCAction which overrides the enabledAccordingTo method
 * so that the Such that the action is disabled in the following conditions:<ol>
 * <li>There is no VertexState</li>
 * <li>The DataTree is locked</li>
 * <li>The source Vertex is invalidated</li>
 * </ol>
 *
 */
public abstract class AbstractVertexStateCookieAction extends AbstractIJCAction {

    public AbstractVertexStateCookieAction() {
        super(false, true);
    }

    /**
     * Final so that subclasses cannot take the widget into account. They override
     * enableAccordingToCurrentState instead, which sees only the vertex state.
     */
    @Override
    protected final boolean enableAccordingTo(DFResultSet.VertexState vs, IJCWidget widget) {
        return enableAccordingToCurrentState(vs);
    }

    protected boolean enableAccordingToCurrentState(DFResultSet.VertexState vs) {
        // The null check must stay first, so that getLockable and getVertex are never reached with
        // a null state.
        return null!=vs && !DIFUtilities.getLockable(vs).isLocked() && vs.getVertex().isValid() ;
    }

}
