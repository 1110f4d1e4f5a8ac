package com.im.ijc.core.api.actions;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFLock;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.scripting.api.ScriptableEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;

public abstract class AbstractIJCAction extends AbstractToolbarCookieAction {
    
    protected static final String ALL_ICONS_PREFIX = "com/im/ijc/core/resources/actions/";

    /**
     * Weak references keep the action from holding the last vertex state or widget alive. A
     * cleared reference reads as null.
     */
    private Reference<VertexState> lastVSReference = new WeakReference<VertexState>(null);
    private Reference<IJCWidget> lastWidgetReference = new WeakReference<IJCWidget>(null);

    /**
     * Null when the constructor turns off that kind of listening.
     */
    private final PropertyChangeListener lastVSListener;
    private final PropertyChangeListener lastWidgetListener; 

    public AbstractIJCAction() {
        this(true, true);
    }
    
    /**
     * C'tor. Clients must decide which events actions should listen on (VS or
     * widget via {@link #isEventInteresting(java.beans.PropertyChangeEvent) } method.
     * Note: if very often, costly operation on widget must be done, better to not listen
     * on widget events.
     * @param listenOnWidget true to listen on widget events
     * @param listenOnVertexState true to listen on vertex state events
     */
    public AbstractIJCAction(boolean listenOnWidget, boolean listenOnVertexState) {
        // The tooltip copies the name as it is when the action is constructed.
        putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME));
        this.lastWidgetListener = listenOnWidget ? createNewWidgetListener() : null;
        this.lastVSListener = listenOnVertexState ? createNewVSListener() : null;
    }
    
    private PropertyChangeListener createNewWidgetListener() {
        return new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propName = evt.getPropertyName();
                // Lock changes always refresh enablement, and other events only when the subclass
                // marks them interesting. The update runs on the AWT thread.
                if (propName.equals("locked") || isEventInteresting(evt)) {
                    UIUtilities.invokeInAwtOrLater(() -> updateEnabledState());
                }
            }
            
        };
    }
    
    private PropertyChangeListener createNewVSListener() {
        return new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Selection changes on the vertex state always refresh, as well as lock changes
                // and events the subclass marks.
                if ("locked".equals(evt.getPropertyName()) ||
                        "selection".equals(evt.getPropertyName()) || 
                        isEventInteresting(evt)) {
                    UIUtilities.invokeInAwtOrLater(() -> updateEnabledState());
                }
            }
        };
    }
    
    /**
     * Uses the weakly held last vertex state and widget, either of which may already be null.
     */
    protected final void updateEnabledState() {
        setEnabled(enableAccordingTo(lastVSReference.get(), lastWidgetReference.get()));
    }
    
    protected boolean isEventInteresting(PropertyChangeEvent evt) {
        return false;
    }
    
    protected void addListenerTo(IJCWidget widget, PropertyChangeListener selectionListener) {
        
    }
    
    protected void removeListenerFrom(IJCWidget widget, PropertyChangeListener selectionListener) {
        
    }
    
    @Override
    protected int mode() {
        return 4;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[] {VertexStateCookie.class, IJCWidgetCookie.class};
    }
    
    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    @VisibleForTesting
    public boolean enable(Node[] activatedNodes) {
        VertexState lastVS = lastVSReference.get();
        IJCWidget lastWidget = lastWidgetReference.get();
        // When the base check fails, listeners on the last widget and vertex state are dropped, so
        // they stop triggering updates.
        if (!super.enable(activatedNodes)) {
            if (lastWidget != null) {
                removeWidgetListener(lastWidget);
                lastWidgetReference = new WeakReference<IJCWidget>(null);
            }
            if (lastVS != null) {
                removeVSListener(lastVS);
                lastVSReference = new WeakReference<VertexState>(null);
            }
            return false;
        }
        // Returns before the listeners are moved, so the previous widget and vertex state keep
        // being listened to.
        if (enableOnlyInBrowseMode()) {
            if (!checkBrowseMode(activatedNodes)) {
                return false;
            }
        }
        IJCWidget newWidget = findWidget(activatedNodes);
        // Listeners move only when the widget changes, so repeated calls with the same widget do
        // not register twice.
        if (!Objects.equal(newWidget, lastWidget)) {
            removeWidgetListener(lastWidget);
            lastWidgetReference = new WeakReference<IJCWidget>(newWidget);
            addWidgetListener(newWidget);
        }
        VertexState newVS = findVS(activatedNodes);
        // The vertex state follows the same rule as the widget above.
        if (!Objects.equal(newVS, lastVS)) {
            removeVSListener(lastVS);
            lastVSReference = new WeakReference<VertexState>(newVS);
            addVSListener(newVS);
        }
        return enableAccordingTo(newVS, newWidget);
    }
    
    private void addVSListener(DFResultSet.VertexState vs) {
        if (vs != null) {
            vs.addPropertyChangeListener(lastVSListener);
            // The lockable is listened to as well, so lock changes reach the listener.
            DIFUtilities.getLockable(vs).addPropertyChangeListener(lastVSListener);
        }
    }
    
    private void removeVSListener(DFResultSet.VertexState vs) {
        if (vs != null) {
            vs.removePropertyChangeListener(lastVSListener);
            DIFUtilities.getLockable(vs).removePropertyChangeListener(lastVSListener);
        }
    }
    
    private void addWidgetListener(IJCWidget widget) {
        if (widget != null) {
            VertexState vs = widget.getVertexState();
            if (vs != null) {
                // The widget listener also watches the lock of the widget's own vertex state.
                // Subclasses add widget-specific listening through addListenerTo.
                DIFUtilities.getLockable(vs).addPropertyChangeListener(lastWidgetListener);
            }
            addListenerTo(widget, lastWidgetListener);
        }
    }
    
    private void removeWidgetListener(IJCWidget widget) {
        if (widget != null) {
            // The vertex state is read again at removal time.
            VertexState vs = widget.getVertexState();
            if (vs != null) {
                DIFUtilities.getLockable(vs).removePropertyChangeListener(lastWidgetListener);
            }
            removeListenerFrom(widget, lastWidgetListener);
        }
    }
    
    /**
     * Override if you want to refine this method. For example if return of given
     * method can be different for different widgets of the same vertex state.
     * Default implementation delegates to
     * {@link #enableAccordingToBasic(com.im.df.api.dml.DFResultSet.VertexState, com.im.ijc.core.api.views.IJCWidget) }.
     * @param vs found vertex state or null.
     * @param widget found widget or null.
     * @return true if the action should be enabled.
     */
    protected boolean enableAccordingTo(DFResultSet.VertexState vs, IJCWidget widget) {
        return enableAccordingToBasic(vs, widget);
    }
    
    /**
     * Performs checks for vs and widget being not null, vs not beeing locked etc.
     * @param vs result of {@link #findVS(org.openide.nodes.Node[]) } or null.
     * @param widget result of {@link #findWidget(org.openide.nodes.Node[]) } or null.
     * @return false if widget is null; if vs is null, the result of {@link #enableWhenNoResultSet() };
     * otherwise true if vs is unlocked and valid and the bound-fields and row checks pass.
     */
    protected final boolean enableAccordingToBasic(DFResultSet.VertexState vs, IJCWidget widget) {
        // A null widget is checked first, so it disables the action even when
        // enableWhenNoResultSet() returns true.
        if (widget == null) {
            return false;
        }
        if (vs == null) {
            return enableWhenNoResultSet();
        }
        if (DIFUtilities.getLockable(vs).isLocked() || !vs.getVertex().isValid()) {
            //performing action on locked (= in-progress, being changed) wouldn't make sense
            return false;
        }
        // Checks run in this order: lock and validity, then binding, then rows. Each one can only
        // disable the action.
        if (widget.getBoundFields().isEmpty()) {
            if (enableWhenNotBound()) {
                //continue, do nothing.
            } else {
                return false;
            }
        }
        if (vs.getSize() == 0) {
            if (enableWhenNoRows()) {
                //continue, do nothing.
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Default: false. Override if action's {@link #performAction(org.openide.nodes.Node[]) }
     * method is running asynchronously in request processor or prolonged operation which should not
     * block AWT.
     */
    @Override
    protected boolean asynchronous() {
        return false;
    }

    /**
     * Should this action's {@link Action#isEnabled()} return true even if there
     * are no rows in result set?
     *
     * @return Default - false. If true is returned, {@link #performAction(org.openide.nodes.Node[])
     * } should not assume any rows exists, verify it!
     */
    protected boolean enableWhenNoRows() {
        return false;
    }
    
    /**
     * Default: false.
     * @return true if even widget is not bound, coders want to be able to run this action.
     */
    protected boolean enableWhenNotBound() {
        return false;
    }

    /**
     * True if no result set means no problem. False otherwise.
     *
     * @return Default - false. Override if necessary.
     */
    protected boolean enableWhenNoResultSet() {
        return false;
    }
    
    /**
     * Default: false. Override to return true if this action enablement should
     * depend on the view mode in which its corresponding view is displayed.
     * @return true if this action should be available (EnableState) only for view
     * in BROWSE mode.
     */
    protected boolean enableOnlyInBrowseMode() {
        return false;
    }

    private boolean checkBrowseMode(Node[] nodes) {
        // Only the first node decides, and an empty array gives false. A widget node needs its own
        // view in BROWSE. Other nodes need a visible BROWSE view of the same data tree.
        if (nodes.length > 0) {
            IJCWidgetCookie widgetCookie = nodes[0].getLookup().lookup(IJCWidgetCookie.class);
            IJCWidget widget = widgetCookie != null ? widgetCookie.getWidget() : null;
            if (widget == null) {
                return checkBrowseModeForNonWidgetNode(nodes[0]);
            } else {
                if (widget.getViewMode() == ViewMode.BROWSE) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkBrowseModeForNonWidgetNode(Node node) {
        VertexStateCookie vsCookie = node.getLookup().lookup(VertexStateCookie.class);
        if (vsCookie == null) {
            return false;
        }
        Collection<AbstractViewTopComponent> allTCs = AbstractViewTopComponent.getViewRegistry().getAllTCs();
        for (AbstractViewTopComponent tc : allTCs) {
            if (tc.isVisible() && tc.getMode() == ViewMode.BROWSE
                    && vsCookie.getVertexState().getVertex().getDataTree() == tc.getView().getDataTree()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gets ids of the selected rows of the vertex state while holding a lock
     * on its result set.
     */
    protected static List<? extends Comparable<?>> getSelectedIdsSafely(String lockingMsg, VertexState vs) {
        // The lock is released in finally, also when reading the ids throws.
        DFLock lock = vs.getResultSet().getLockable().obtainLock(lockingMsg);
        try {
            return vs.getSelectedRowsIds();
        } finally {
            lock.release();
        }
    }

    /**
     * Find vertex state in activated nodes. To be overriden if necessary.
     * @param activatedNodes TopComponent.getActivatedNodes().
     * @return found vertex state or null.
     */
    protected VertexState findVS(Node[] activatedNodes) {
        return IJCCoreUtils.findVertexState(activatedNodes);
    }

    protected static IJCWidget findWidget(Node[] nodes) {
        // A widget is found only for exactly one node. A null array or several nodes give null.
        return nodes != null && nodes.length == 1 ? findWidget(nodes[0]) : null;
    }

    protected static IJCWidget findWidget(Node node) {
        if (node == null) {
            return null;
        }

        IJCWidgetCookie cookie = node.getCookie(IJCWidgetCookie.class);
        return (cookie == null) ? null : cookie.getWidget();
    }

    /**
     * Gets selection from widget if not null or from vertex state.
     */
    protected static SelectionDescription getSelection(DFResultSet.VertexState vs, IJCWidget widget) {
        SelectionDescription widgetSelection = null;
        if (widget != null) {
            widgetSelection = widget.getLookup().lookup(SelectionDescription.class);
        }
        // The widget's own selection from its lookup takes precedence. Guava's firstNonNull throws
        // NullPointerException if both are null.
        return MoreObjects.firstNonNull(widgetSelection, vs.getSelection());
    }

    protected static List<? extends Comparable<?>> getSelectedIds(DFResultSet.VertexState vs, IJCWidget widget) {
        return IJCCoreUtils.getAssociatedIDs(getSelection(vs, widget), vs);
    }

    protected static List<? extends Comparable<?>> getSelectedIdsSafely(String lockingMsg,
            DFResultSet.VertexState vs, IJCWidget widget) {
        DFLock lock = vs.getResultSet().getLockable().obtainLock(lockingMsg);
        try {
            return getSelectedIds(vs, widget);
        } finally {
            lock.release();
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" handleHookEvent() ">
    protected boolean handleHookEvent(AbstractViewTopComponent form, String eventName, Map<String, Object> eventParams) {
        // A null form throws IllegalStateException before its lookup is touched.
        Preconditions.checkState(form != null, "form");

        Scriptable formScriptable = form.getLookup().lookup(Scriptable.class);
        return form.handleScriptableEvent(new ScriptableEvent(formScriptable, eventName, eventParams));
    }
   // </editor-fold>
}
