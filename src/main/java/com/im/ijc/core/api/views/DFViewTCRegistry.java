/*
 * Tracks the top components showing views, keyed by both the view and the result set it displays,
 * so one view can be open several times over different result sets. Opening without a result set
 * first reuses any component found for the view alone. Failing that, it loads the data tree's
 * default result set and places the new tab after the active view's run of tabs over the same
 * result set. The active view is followed through the window registry's "activated" property and
 * held weakly. Registration, unregistration and opening check the EDT through
 * UIUtilities.checkEDT.
 */
package com.im.ijc.core.api.views;

import com.google.common.base.Objects;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.ui.DFItemTCRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class DFViewTCRegistry extends DFItemTCRegistry<DFView, AbstractViewTopComponent> {

    /**
     * Loads the default result set on the calling thread inside a fresh environment. The finally
     * block finishes that environment's feedback even when loading throws.
     */
    private static DFResultSet resultSetForDataTree(DFDataTree dataTree) {
        DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO("Loading data", false);
        try {
            // XXX make this in background
            return dataTree.getDefaultResultSet(false, env);
        } finally {
            env.getFeedback().finish();
        }
    }
    /**
     * The active topcomponent, the one that was most recently activated.
     * It is updated through <code>setActive()</code> method.
     */
    private WeakReference<AbstractViewTopComponent> activeTCRef = new WeakReference<AbstractViewTopComponent>(null);
    /**
     * Receives every property change from the window registry. Only an "activated" change whose
     * new value is a view top component updates the active reference, so activating another kind
     * of component leaves the last view as the active one.
     */
    private final PropertyChangeListener activationListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("activated")) {
                if (evt.getNewValue() instanceof AbstractViewTopComponent) {
                    setActive((AbstractViewTopComponent) evt.getNewValue());
                }
            }
        }
    };

    /**
     * Registers itself as property change listener in <code>TopComponent</code>
     * registry to track the active view.
     *
     * @param factoryCallback - factory callback
     */
    DFViewTCRegistry(FactoryCallback<DFView, AbstractViewTopComponent> factoryCallback, String messageKey) {
        super(factoryCallback, messageKey);
        // Listening on the global registry lets this class see activation of any top component,
        // not only those it opened.
        WindowManager.getDefault().getRegistry().addPropertyChangeListener(activationListener);
    }

    /**
     * Single method used on EDT to set active tc. It should be called
     * from EDT only.
     */
    private void setActive(AbstractViewTopComponent a) {
        UIUtilities.checkEDT();
        // Returns early when a is already the referenced component, so no new WeakReference is
        // made.
        if (activeTCRef != null && activeTCRef.get() == a) {
            return;
        }

        // Only a weak reference is held, so a closed component that has been garbage collected
        // stops counting as active with no explicit cleanup; newTabPosition then finds null.
        activeTCRef = new WeakReference<AbstractViewTopComponent>(a);
    }

    /**
     * Returns the first tab position after the active tc which is not
     * occupied by a view showing the same result set as the active tc.
     *
     * @return such a position in the mode of the active tc, or
     * <code>Integer.MAX_VALUE</code> if there is no active tc, it is not
     * in any mode, or no such position follows it.
     */
    private int newTabPosition() {
        int result = Integer.MAX_VALUE;
        AbstractViewTopComponent active = activeTCRef.get();
        if (active == null) {
            return result;
        }
        Mode mode = WindowManager.getDefault().findMode(active);
        if (mode == null) {
            return result;
        }
        TopComponent[] tcs = mode.getTopComponents();
        // Scans the tabs after the active one. For example, if the active tab is at 2, tabs 3 and
        // 4 show the same result set and tab 5 shows another, the result is 5. If every later tab
        // shares the result set, MAX_VALUE is returned.
        for (int i = active.getTabPosition() + 1; i < tcs.length; i++) {
            boolean isAVTC = tcs[i] instanceof AbstractViewTopComponent;
            // Result sets are compared by identity here, not by equals.
            boolean sameResultSet = isAVTC ? ((AbstractViewTopComponent) tcs[i]).getResultSet() == active.getResultSet()
                    : false;
            if (!sameResultSet || !isAVTC) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean activateIfOpened(DFView view) {
        return activateIfOpened(view, null);
    }

    public boolean activateIfOpened(DFView view, DFResultSet resultSet) {
        return openView(view, resultSet, false);
    }

    @Override
    public void open(DFView view) {
        open(view, null);
    }

    public void open(DFView view, DFResultSet resultSet) {
        openView(view, resultSet, true);
    }

    @Override
    public AbstractViewTopComponent getIfOpened(DFView view) {
        // First looks up by the view alone. If that fails, it retries with a key built from the
        // default result set, which loads that result set on the calling thread.
        AbstractViewTopComponent tc = super.getIfOpened(view);
        if (tc != null) {
            return tc;
        }
        // we need also to try with the key built using default result set
        ViewTCKey id = new ViewTCKey(view, resultSetForDataTree(view.getDataTree()));
        return getIfOpened(id);
    }

    /**
     * The force flag is passed unchanged to the inherited open; activateIfOpened passes false and
     * open passes true.
     */
    private boolean openView(DFView view, DFResultSet resultSet, boolean force) {
        int position = Integer.MAX_VALUE;
        DFResultSet rs = resultSet;
        // When a result set is given, no lookup by view alone is made and the tab position stays
        // MAX_VALUE.
        if (rs == null) {
            // try to find the topcomponent for the given view; if found, then open & activate it
            AbstractViewTopComponent tc = super.getIfOpened(view);
            if (tc != null) {
                openAndActivateInEDT(tc);
                return true;
            }
            rs = resultSetForDataTree(view.getDataTree());
            // The position is computed only in this branch, so only views opened without a result
            // set are placed next to the active view.
            position = newTabPosition();
        }
        CreateViewInfo info = new CreateViewInfo(view, rs, position);
        return open(info, force);
    }

    @Override
    protected void openAndActivate(CreateInfo<DFView, AbstractViewTopComponent> createInfo) {
        // openView always builds a CreateViewInfo, so any other CreateInfo here is an error.
        if (!(createInfo instanceof CreateViewInfo)) {
            throw new IllegalStateException("Supposed to be CreateViewInfo");
        }
        UIUtilities.checkEDT();
        CreateViewInfo info = (CreateViewInfo) createInfo;
        AbstractViewTopComponent tc = info.getTopComponent();
        // Opens the component at the stored position first, then makes it visible and active;
        // MAX_VALUE is passed on unchanged when no slot was chosen.
        tc.openAtTabPosition(info.getPosition());
        tc.requestVisible();
        tc.requestActive();
    }

    /**
     * The key pairs the view with its result set. unregisterTC matches only when given the same
     * view and an equal result set.
     */
    public void registerTC(DFView view, DFResultSet resultSet, AbstractViewTopComponent tc) {
        UIUtilities.checkEDT();
        super.registerTC(new ViewTCKey(view, resultSet), tc);
    }

    public void unregisterTC(DFView view, DFResultSet resultSet, AbstractViewTopComponent tc) {
        UIUtilities.checkEDT();
        super.unregisterTC(new ViewTCKey(view, resultSet), tc);
    }

    @Override
    protected TCKey<DFView> newTCKey(CreateInfo<DFView, AbstractViewTopComponent> info) {
        // Keys built here must match those from registerTC, so both use the view plus the info's
        // result set.
        if (info instanceof CreateViewInfo) {
            return new ViewTCKey(info.getItem(), ((CreateViewInfo) info).getResultSet());
        }
        throw new IllegalStateException("Supposed to be CreateViewInfo");
    }

    public static class CreateViewInfo extends CreateInfo<DFView, AbstractViewTopComponent> {

        /**
         * Volatile so that a result set replaced through setResultSet is seen by readers on other
         * threads.
         */
        private volatile DFResultSet resultSet;
        /**
         * Tab index for the new component, or Integer.MAX_VALUE when no particular slot was
         * chosen.
         */
        private final int position;

        public CreateViewInfo(DFView view, DFResultSet resultSet, int position) {
            super(view);
            this.resultSet = resultSet;
            this.position = position;
        }

        public DFResultSet getResultSet() {
            return resultSet;
        }

        public void setResultSet(DFResultSet resultSet) {
            this.resultSet = resultSet;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Adds the result set to the item key, so two components on the same view but over different
     * result sets get different keys. A null result set equals only another null.
     */
    private static final class ViewTCKey extends TCKey<DFView> {

        private final DFResultSet resultSet;

        private ViewTCKey(DFView view, DFResultSet resultSet) {
            super(view);
            this.resultSet = resultSet;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Because classes are compared exactly, this key never equals a plain TCKey or a
            // subclass, even for the same view.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ViewTCKey other = (ViewTCKey) obj;
            return super.equals(obj)
                    && Objects.equal(this.resultSet, other.resultSet);
        }

        @Override
        public int hashCode() {
            // Combines the base hash with the result set's hash, matching equals, which checks
            // both.
            return Objects.hashCode(super.hashCode(), this.resultSet);
        }
    }
}
