package com.im.ijc.core.api.views;

import com.chemaxon.ijc.form.api.AbstractWidget;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.ijc.core.api.cookie.RendererCookie;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.openide.nodes.Node;
import org.openide.util.Lookup;

/**
 * Interface for all components displaying data from DB in form of fields and values. Instances
 * of these components, provided by {@link IJCWidgetFactory} may be part of {@code DFView}
 * representations.
 *
 */
public interface IJCWidget {

    /**
     * Property names used in change events sent to listeners added through
     * addPropertyChangeListener.
     */
    public static final String PROP_VIEW_MODE = "viewMode";
    public static final String PROP_BOUND_FIELDS = "boundFields";
    public static final String PROP_VERTEX_STATE = "vertexState";
    public static final String PROP_SELECTED_FIELDS = "selectedFields";

    /**
     * Interface representing the part of a form widget used by the form designer.
     */
    public static interface DesignerHandle extends IJCWidget {

        /**
         * @return component switchable to browse mode.
         */
        JComponent getBrowseModeComponent();

        /**
         * @return rendering component used in build mode.
         */
        JComponent getBuildModeRenderer();

        /**
         * Counterpart of getViewMode; PROP_VIEW_MODE is the matching property name.
         */
        void setViewMode(ViewMode viewMode);

        /**
         * @return true if the widget supports rebinding to another set of fields later.
         */
        boolean isRebindable();

        /**
         * Rebinds the widget to another set of fields from the data descriptor.
         */
        void rebind(DesignerHandleDescriptor ijcWidget);

        boolean isFocusable();

        /**
         * @return the id under which an instance of this widget's factory can be found among
         * factories listed in the Lookup.
         *
         * @see IJCWidgetFactory#getFactoryId()
         *
         */
        String getFactoryId();

        /**
         * @return A JavaBean holding all the properties and methods shared between all {@link DesignerHandle} implementations.
         * @see FormDataBean
         */
        FormDataBean getFormData();

        /**
         * @return gui runtime state, widget properties before persistence
         */
        AbstractWidget toFormsModel();

        /**
         * Activate a widget with the given data provider.
         */
        void activate(ViewDataProvider viewDataProvider);

        /**
         * Fully release. You are not able to reuse the widget instance after this.
         */
        void release();

        /**
         * Prepare the widget for read-only dataset mode.
         */
        void suspend();

        /**
         * Undo the effects of {@link #suspend() }.
         */
        void resume();
    }

    /**
     * Queryable and the following capability interfaces do not extend IJCWidget. A widget opts in
     * by also implementing them, so callers have to test with instanceof before use.
     */
    public static interface Queryable {

        /**
         * @return query mode editor
         */
        JComponent getQueryModeComponent();

        JComponent getEditQueryComponent();
    }

    /**
     * A widget that implements this interface can have customizable properties which are not
     * simple, but rather represented by a more complex object.
     *
     */
    public static interface Customizable<S> {

        /**
         * This property represents the settings of a widget, their nature vary for each
         * implementation.
         */
        public static final String PROP_SETTINGS = "customization";

        /**
         * Lets the user edit the settings of the implementing widget.
         */
        void customizeUISettings();

        /**
         * Get the view-specific current widget configuration settings to be later restored by
         * {@link IJCWidgetFactory#restoreWidget(DesignerHandleDescriptor)} .
         *
         * @return the view-specific widget configuration settings.
         *
         */
        S getWidgetSettings();
    }

    /**
     * Interface for editing UI representations of multiple {@link IJCWidget widgets} at once.
     *
     */
    public static interface GroupCustomizable<N extends Node> {

        /**
         * @return {@link Node} containing {@link Node.Property properties} of this <i>implementing</i> widget.
         */
        N getWidgetSettingsNode();

        /**
         * Save changes made to widget's properties.
         *
         * @param settings returned from edited {@code getWidgetSettingsNode()} method
         *
         * @see #getWidgetSettingsNode()
         */
        void applyWidgetSettings(N settings);

    }

    public static interface Editable {

        boolean isSelectionEditable();

        void startEdit();

        /**
         * commit tells the widget whether the edit in progress is to be kept.
         */
        void stopEdit(boolean commit);
    }

    public static interface Viewable {

        boolean isSelectionViewable();

        void showViewer();
    }

    public static interface Downloadable {

        boolean isSelectionDownloadable();

        /**
         * Used to obtain a file which represents this Downloadable.
         *
         * @return a file which represents this Downloadable.
         */
        byte[] getDataFile();
    }

    /**
     * Some widget may wish to pass along some more renderers (other than the one for the value
     * field).
     */
    public static interface RendererProvider extends IJCWidget, RendererCookie {

        /**
         * @return can return a renderer for a given datafield.
         * @param field the raw field from the provided view
         */
        Object getRendererForField(DFField field);

    }

    public static interface Popupable {

        JPopupMenu getPopup();
    }

    /**
     * setCallbackWidget is called with the widget and value component being rendered,
     * getCallbackWidget returns that widget, and releaseCallbackWidget is called once rendering is
     * done.
     */
    public static interface RendererCallback {

        /**
         *
         * @param w
         * @param component The value component which is currently being rendered.
         */
        void setCallbackWidget(Updateable w, Object component);

        Updateable getCallbackWidget();

        /**
         * Called after the renderer using this callback is done.
         */
        void releaseCallbackWidget();
    }

    /**
     * Cacheable extends this interface, so every cache-resetting widget can also be asked to
     * update its value.
     */
    public static interface Updateable {

        void updateValue();
    }

    public static interface Configurable {

        /**
         * This method serves as a chance to update custom widget-specific settings.
         */
        void saveCustomizableSettings();
    }

    /**
     * Widgets implementing this interface will forward clicked hyperlinks to the implementation of
     * this method so the widget doesn't have to deal with the click itself.
     */
    public static interface HyperlinkAble {

        void followHyperlink(String link);
    }

    /**
     * This interface indicates that the implementing widget has a simple caching mechanism which
     * can be reset to allow the refreshing of cached values.
     */
    public static interface Cacheable extends Updateable {

        /**
         * Forces the implementing class to reset cached values in favor of reading them up again.
         *
         * @param force set to {@code true} to force caches to reset <b>irrespectively</b> of its
         * original state (so no additional checks are being made) - setting it to {@code false}
         * then will use a more rigorous check to determine if it indeed needed.
         */
        void resetCache(boolean force);

    }

    public static interface WidgetContainerHandle {

        Iterable<WidgetContainer> getAllWidgetContainers();
    }

    /**
     * Callback for providing actions for widget, the actions are independent on widget/cell state,
     * e.g. New, Refresh, Copy, etc.
     */
    public static interface ActionsProvider {

        /**
         * @return the actions available for the implementing widget
         */
        Set<? extends Action> getActions();

    }

    /**
     * Handler return values decide whether the default behaviour runs: true stops the double click
     * or the edit, false lets it proceed.
     */
    public static interface EventManager {

        /**
         * Override this method if your widget or container/holder of the widget needs
         * to handle double click event.
         *
         * @return
         *
         * true if the double click event have to be stopped.
         *
         * false to allow the default behavior of double click (e.g. stoping
         * editing).
         */
        public boolean handleOnDoubleClick();

        /**
         * Use this callback if edit action is performed.
         *
         * @return true to stop the edit action.
         *
         */
        public boolean handleBeforeEdit();

        /**
         * After edit callback event. This method can be called regardless of
         * the edit stop or cancel.
         */
        public void handleAfterEdit();
    }

    /**
     * FakeViewNode decides copy, cut and paste from the top component's mode, not from this value.
     */
    ViewMode getViewMode();

    String getID();

    /**
     * @return the view doc this widget is from
     */
    DFView getView();

    /**
     * @return ALL fields bound to the widget.
     */
    List<? extends DFField> getBoundFields();

    /**
     * @return The form this widget is part of.
     *
     */
    AbstractViewTopComponent getForm();

    boolean isMultipleRow();

    DFResultSet.VertexState getVertexState();

    /**
     * @return the vertex state for the given field.
     */
    DFResultSet.VertexState getVertexState(DFField contextField);

    /**
     * FakeViewNode treats an export as a structure export when any of these fields is a structure
     * field, which requires the stricter structure-export permission.
     */
    List<? extends DFField> getSelectedFields();

    Lookup getLookup();

    /**
     * Listeners receive events named by the PROP_* constants.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
