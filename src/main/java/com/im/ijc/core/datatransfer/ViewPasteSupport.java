/*
 * Pastes a copied view into a destination data tree. paste loads the source view's configuration
 * into a View. When the trees differ, createInfoToWidgetMap builds replacement info for each
 * widget's fields, the user confirms it, and replaceFields has each widget's factory swap the
 * fields. The saved configuration is then written into a new view, created in the background with
 * the matching NewType. paste returns the original transferable on every path.
 */
package com.im.ijc.core.datatransfer;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.AbstractWidget;
import com.chemaxon.ijc.form.api.View;
import com.chemaxon.ijc.form.api.util.WidgetsCollection;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.datatransfer.CopyPasteFieldsConfirmPanel;
import com.im.ijc.core.api.datatransfer.IJCWidgetFieldReplaceInfo;
import com.im.ijc.core.api.views.IJCWidgetFactoriesProvider;
import com.im.ijc.core.api.views.IJCWidgetFactory;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.openide.util.NbBundle;
import org.openide.util.datatransfer.PasteType;

/**
 * Support for pasting Views. When the destination data tree differs from the source one,
 * the widget fields are remapped after confirmation.
 */
public final class ViewPasteSupport extends PasteType {
    private final Transferable transferable;
    private final DFDataTree destDataTree;
    private final DFView sourceView;

    private ViewPasteSupport(Transferable transferable, DFDataTree destDataTree, DFView sourceView) {
        this.transferable = transferable;
        this.destDataTree = destDataTree;
        this.sourceView = sourceView;
    }

    /**
     * The constructor is private, so this factory is the only way to obtain the paste type.
     */
    public static PasteType create(Transferable transferable, DFDataTree destDataTree, DFView sourceView) {
        return new ViewPasteSupport(transferable, destDataTree, sourceView);
    }

    @Override
    public Transferable paste() throws IOException {
        final String configuration = sourceView.getItemContent().getConfiguration();
        final View view = loadConfiguration(configuration);
        // An absent or empty configuration yields no View, and nothing is pasted.
        if (view == null) {
            return transferable;
        }
        // Views pasted into their own data tree keep their fields and skip the confirmation.
        if (!sourceView.getDataTree().equals(destDataTree)) {
            Map<AbstractWidget, List<IJCWidgetFieldReplaceInfo>> widgetToFields = createInfoToWidgetMap(view, sourceView,
                    destDataTree);
            List<IJCWidgetFieldReplaceInfo> allFields = new ArrayList<>();
            for (List<IJCWidgetFieldReplaceInfo> widgetFields : widgetToFields.values()) {
                allFields.addAll(widgetFields);
            }
            // The flattened list groups fields by widget in view order; declining returns without
            // creating a view.
            boolean replace = CopyPasteFieldsConfirmPanel.show(allFields, sourceView.getName(),
                    destDataTree.getName());
            if (!replace) {
                return transferable;
            }

            replaceFields(widgetToFields);
        }
        // When save yields null, no view is created.
        final String newConfiguration = view.save();
        if (newConfiguration != null) {
            final String progressMsg = NbBundle.getMessage(ViewPasteSupport.class, "MSG_PastingView");
            // The destination tree is locked while the new view is created.
            DFLockable lockable = DIFUtilities.getLockable(destDataTree, true);
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(lockable, progressMsg, false) {
                @Override
                public void phase1InRequestProcessor() {
                    DFNewType<DFView> viewNT = findAppropriateViewNT(sourceView, destDataTree);
                    DFNewTypeWellKnownOptions.NewView newViewOptions
                            = (DFNewTypeWellKnownOptions.NewView) viewNT.getOptions();
                    newViewOptions.setNewDFItemNameSafe(sourceView.getName());
                    // Takes the first item the NewType creates and stores the configuration in it.
                    DFView view = viewNT.create(getEnvironment()).iterator().next();
                    view.getItemContent().setConfiguration(newConfiguration, getEnvironment());
                }
            };
            // The runner is not awaited, so paste returns before the view exists.
            runner.start();
        }
        return transferable;
    }

    @VisibleForTesting
    public static View loadConfiguration(String configuration) throws IOException{
        if (Strings.isNullOrEmpty(configuration)) {
            return null;
        }
        return View.load(configuration);
    }

    @VisibleForTesting
    public static Map<AbstractWidget, List<IJCWidgetFieldReplaceInfo>> createInfoToWidgetMap(View view,
            DFView srcView, DFDataTree destDT) {
        DFDataTree srcDT = srcView.getDataTree();
        // Maps the id of every entity in the source tree to that entity. Collectors.toMap throws
        // IllegalStateException on a duplicate id.
        Map<String, DFEntity> entities = (Map) DIFUtilities.findAllTreeEntities(srcView.getDataTree().getRootVertex())
                .stream()
                .collect(Collectors.toMap(DFItem::getId, Function.identity()));
        // LinkedHashMap keeps the widgets in view order, which fixes the order of the confirmation
        // list.
        Map<AbstractWidget, List<IJCWidgetFieldReplaceInfo>> infoToWidget = new LinkedHashMap<>();
        for (AbstractWidget widget : WidgetsCollection.from(view)) {
            IJCWidgetFactoriesProvider.FactoryInfo widgetFactoryInfo
                    = IJCWidgetFactoriesProvider.getDefault().findFactoryInfoById(widget.getTypeId());
            List<IJCWidgetFieldReplaceInfo> fields = new ArrayList<>();
            for (FieldReference field : widget.getFields()) {
                // Every entity id a widget references must be present in the source tree, because
                // the lookup result is dereferenced directly.
                DFField dfField = (DFField) entities.get(field.getEntityId()).getFields().findItemById(field.getFieldId());
                IJCWidgetFieldReplaceInfo fieldInfo = new IJCWidgetFieldReplaceInfo(dfField, srcDT, destDT,
                        widgetFactoryInfo);
                fields.add(fieldInfo);
            }
            infoToWidget.put(widget, fields);
        }
        return infoToWidget;
    }

    /**
     * Finds NewType of the right type in destination DFDataTree Views.
     *
     * @param origView        view which is pasted
     * @param destDT          DFDataTree where the view is pasted
     * @return NewType for View creation
     *
     * @throws IllegalStateException if NewType cannot be found
     */
    private static DFNewType<DFView> findAppropriateViewNT(DFView origView, DFDataTree destDT) {
        // A NewType matches only when its type equals the source view's type and its options are
        // NewView, which phase1 casts to.
        String myType = origView.getType();
        List<DFNewType<DFView>> allNTs = destDT.getViews().getNewTypes();
        for (DFNewType<DFView> nt : allNTs) {
            if (nt.getType().equals(myType) && nt.getOptions() instanceof DFNewTypeWellKnownOptions.NewView) {
                return nt;
            }
        }
        throw new IllegalStateException("Cannot find View NewType");
    }

    @VisibleForTesting
    public static void replaceFields(Map<AbstractWidget, List<IJCWidgetFieldReplaceInfo>> widgetToFields) {
        for (AbstractWidget widget : widgetToFields.keySet()) {
            IJCWidgetFactory widgetFactory = IJCWidgetFactoriesProvider.getDefault()
                    .findFactoryById(widget.getTypeId());
            List<IJCWidgetFieldReplaceInfo> fields = widgetToFields.get(widget);
            Map<DFField, DFField> fieldsMapping = new HashMap<>(fields.size());
            for (IJCWidgetFieldReplaceInfo info : fields) {
                // A field with no destination mapping is mapped to null, and the factory receives
                // that entry as is.
                IJCWidgetFieldReplaceInfo.SingleFieldMapping destFieldMapping = info.getDestFieldMapping();
                DFField targetField = destFieldMapping != null ? destFieldMapping.getField() : null;
                fieldsMapping.put(info.getSourceField(), targetField);
            }
            widgetFactory.updateWidgetFields(widget, fieldsMapping);
        }
    }
}
