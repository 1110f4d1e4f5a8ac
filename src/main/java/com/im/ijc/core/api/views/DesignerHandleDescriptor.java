package com.im.ijc.core.api.views;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Represents required data for form design with fields.
 *
 * <pre>
 * immutable object
 * </pre>
 *
 */
public final class DesignerHandleDescriptor {

    private static final Logger LOGGER = Logger.getLogger(DesignerHandleDescriptor.class.getName());

    private final String id;
    private final String factoryId;
    private final DFView view;
    private final List<? extends DFField> fields;
    private final Object settings;

    /**
     * Every factory-taking overload reads the id through factory.getFactoryId(), so a null factory
     * throws NullPointerException before any descriptor is built. All overloads end in the private
     * constructor.
     */
    public static DesignerHandleDescriptor of(String id, IJCWidgetFactory factory, DFView view) {
        return of(id, factory.getFactoryId(), view);
    }

    public static DesignerHandleDescriptor of(String id, String factoryId, DFView view) {
        return of(id, factoryId, view, null);
    }

    public static DesignerHandleDescriptor of(String id, IJCWidgetFactory factory, DFView view, Object settings) {
        return of(id, factory.getFactoryId(), view, settings);
    }

    public static DesignerHandleDescriptor of(String id, String factoryId, DFView view, Object settings) {
        // Defaults: with no settings given the settings are null, and with no fields given the
        // field list is empty.
        return of(id, factoryId, view, settings, Collections.<DFField>emptyList());
    }

    public static DesignerHandleDescriptor of(String id, IJCWidgetFactory factory, DFView view, Object settings, List<? extends DFField> fields) {
        return of(id, factory.getFactoryId(), view, settings, fields);
    }

    public static DesignerHandleDescriptor of(String id, String factoryId, DFView view, Object settings, List<? extends DFField> fields) {
        return new DesignerHandleDescriptor(id, factoryId, view, settings, fields);
    }

    /**
     * Construct descriptor for the given widget.
     *
     * @param widget asbtract form designer widget, for which we create {@link DesignerHandleDescriptor}. Widget fields are
     * transformed into {@code DFField}, missing fields are filtered out.
     * @param widgetSettings custom widget settings.
     * @param view to which the widget belongs.
     * @return new descriptor for the given widget obtained from {@code AbstractWidget}.
     */
    public static DesignerHandleDescriptor of(AbstractWidget widget, Object widgetSettings, DFView view) {
        // Passes null fields, so the widget's own field references are resolved against the view
        // and filtered as described in getFields.
        return of(widget.getId(), widget, null, widgetSettings, view);
    }

    /**
     * @param fields if {@code null}, then fields will be read from {@code AbstractWidget.getFields()}, but filtered based on
     * the view represented by the descriptors.
     */
    public static DesignerHandleDescriptor of(String id, AbstractWidget widget, Collection<DFField> fields, Object widgetSettings, DFView view) {
        List<? extends DFField> widgetFields;
        // An explicit collection is used as given (after copying) and is not checked against the
        // view. A null collection means the fields are read from the widget instead.
        if (fields != null) {
            widgetFields = new ArrayList<>(fields);
            // The constructor copies into an ImmutableList, which rejects null elements, so a null
            // entry is removed here first.
            widgetFields.remove(null);
        } else {
            widgetFields = getFields(widget.getFields(), view);
        }
        return new DesignerHandleDescriptor(id, widget.getTypeId(), view, widgetSettings, widgetFields);
    }

    /**
     * Resolves field references against the view's schema. A reference that does not resolve is
     * dropped with a warning. A field whose entity is not in the view's data tree is also dropped.
     * Surviving fields keep their input order, and an empty input gives an empty list.
     */
    private static List<? extends DFField> getFields(final List<? extends FieldReference> fields, DFView view) {
        boolean missingField = false;
        final List<DFField> dfFields = new ArrayList<DFField>();
        final Set<String> existingEntities = new HashSet<String>();
        final Set<String> missingEntities = new HashSet<String>();
        for (FieldReference fieldRef : fields) {
            final Optional<DFField> dfFieldOpt = DFFieldsUtils.getDFField(fieldRef, view.getDataTree().getSchema());
            if (!dfFieldOpt.isPresent()) {
                missingField = true;
                LOGGER.log(Level.WARNING, getMsg("MSG_MissingFeld", fieldRef.getFieldId(), fieldRef.getEntityId()));
                continue;
            }
            final DFField dfField = dfFieldOpt.get();
            final DFEntity dfEntity = dfField.getEntity();
            final String entityId = dfEntity.getId();
            // Each entity id is tested against the data tree only once; later fields of the same
            // entity reuse the result from these two sets.
            if (existingEntities.contains(entityId)) {
                dfFields.add(dfField);
                continue;
            }
            if (missingEntities.contains(entityId)) {
                continue;
            }
            if (isEntityInDataTree(view, dfEntity)) {
                existingEntities.add(entityId);
                dfFields.add(dfField);
                continue;
            }
            missingField = true;
            missingEntities.add(entityId);
        }
        // One warning per missing entity, logged after the loop so each entity is reported once
        // however many of its fields were dropped.
        for (final String missingEntity : missingEntities) {
            LOGGER.log(Level.WARNING, getMsg("MSG_MissingEntity", missingEntity, view.getDataTree().getName()));
        }
        // Single summary warning if any field was dropped, whether for an unresolved reference or
        // for a missing entity.
        if (missingField) {
            LOGGER.log(Level.WARNING, getMsg("MSG_MissingFelds", view.getName()));
        }
        return dfFields;
    }

    private static boolean isEntityInDataTree(final DFView view, final DFEntity entity) {
        return DIFUtilities.findEntityInDataTree(view.getDataTree().getRootVertex(), entity) != null;
    }

    private static String getMsg(String resourceName, Object... params) {
        return NbBundle.getMessage(DesignerHandleDescriptor.class, resourceName, params);
    }

    private DesignerHandleDescriptor(String id, String factoryId, DFView view, Object settings, List<? extends DFField> fields) {
        // Only the id is checked for null; factoryId, view and settings may be null.
        this.id = Preconditions.checkNotNull(id, "id cannot be null");
        this.factoryId = factoryId;
        this.view = view;
        // The stored list is an immutable copy, so later changes to the caller's list do not
        // affect this descriptor, and getFields cannot be used to modify it.
        this.fields = ImmutableList.copyOf(fields);
        this.settings = settings;
    }

    /**
     * @return the widget's ID.
     */
    public String getID() {
        return id;
    }

    /**
     * @return factory ID.
     */
    public String getFactoryId() {
        return factoryId;
    }

    /**
     * @return the {@code DFView} represented by this form.
     */
    public DFView getView() {
        return view;
    }

    /**
     * @return list of fields, on which the corresponding widget and form is bound.
     */
    public List<? extends DFField> getFields() {
        return fields;
    }

    /**
     * @return widget's custom settings, or {@code null} if the widget has no such
     */
    public Object getSettings() {
        return settings;
    }

    /**
     * @param settings new instance of widget's custom settings.
     * @return copy of this instance carrying the specified settings.
     */
    public DesignerHandleDescriptor derive(Object settings) {
        // Returns a new descriptor and leaves this one unchanged; the id, factory id, view and
        // fields carry over.
        return new DesignerHandleDescriptor(id, factoryId, view, settings, fields);
    }

    public DesignerHandleDescriptor derive(List<? extends DFField> fields) {
        return new DesignerHandleDescriptor(id, factoryId, view, settings, ImmutableList.copyOf(fields));
    }

}
