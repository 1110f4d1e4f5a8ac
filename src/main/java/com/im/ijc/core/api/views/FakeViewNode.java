/*
 * Wraps a top component's lookup in a leaf node so the platform's copy, cut and paste actions act
 * on whatever widget the lookup holds. The widget cookie is read from the lookup on each call, so
 * the node follows the lookup's changing contents. Copy and cut both depend on canExport, which
 * passes in design mode and, in browse and query mode, asks the schema's access controls. Paste
 * offers the widget's own paste type, if any, ahead of those the top component adds.
 */
package com.im.ijc.core.api.views;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.df.api.friend.security.AccessControls;
import com.im.df.api.support.CannotExportDataException;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.datatransfer.DatatransferSupport;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.Lookup;
import org.openide.util.datatransfer.PasteType;

/**
 * Node backed by the top component's lookup, providing copy, cut and paste for the widget
 * found in that lookup.
 */
class FakeViewNode extends AbstractNode {
    private static final Logger PASTE_TRACE_LOG = Logger.getLogger("ijc-2942");
    private final AbstractViewTopComponent topComponent;

    FakeViewNode(AbstractViewTopComponent topComponent, Lookup lookup) {
        super(Children.LEAF, lookup);
        this.topComponent = topComponent;
    }

    /**
     * Looked up again on every call rather than cached, so it reflects the lookup's current
     * contents and may return null when no widget is selected.
     */
    private IJCWidgetCookie widgetCake() {
        return getLookup().lookup(IJCWidgetCookie.class);
    }

    private IJCWidget getIJCWidget() {
        IJCWidgetCookie widgetCake = widgetCake();
        return widgetCake == null ? null : widgetCake.getWidget();
    }

    @Override
    public boolean canCopy() {
        // The null check comes first so the support calls never receive a null cookie; export
        // permission is checked last.
        return widgetCake() != null && DatatransferSupport.canCopy(widgetCake()) && canExport();
    }

    @Override
    public Transferable clipboardCopy() throws IOException {
        // Permission is checked again here because the clipboard action can be invoked without a
        // prior canCopy call.
        if(canExport()) {
            return DatatransferSupport.createTransferable(getLookup(), widgetCake(), true, topComponent.getMode());
        } else {
            throw new CannotExportDataException();
        }
    }

    @Override
    protected void createPasteTypes(Transferable t, List<PasteType> s) {
        // The widget's own paste type is added before the top component's, so it comes first in
        // the list.
        PasteType dataPasteType = DatatransferSupport.tryToFindPasteType(widgetCake(), t);
        // The Throwable records the calling stack; building it only when FINE is enabled keeps the
        // normal path cheap.
        if(PASTE_TRACE_LOG.isLoggable(Level.FINE)) {
            PASTE_TRACE_LOG.log(Level.FINE, null, new Throwable("createPasteTypes: widget=" + getIJCWidget() + ", PasteType=" + dataPasteType));
        }
        if(dataPasteType != null) {
            s.add(dataPasteType);
        }
        this.topComponent.createPasteTypes(t, s);
    }

    @Override
    public boolean canCut() {
        return widgetCake() != null && DatatransferSupport.canCut(widgetCake()) && canExport();
    }

    @Override
    public Transferable clipboardCut() throws IOException {
        if(canExport()) {
            // The transferable is built before the widget is deleted so it still captures the
            // widget's data; false marks this as a cut rather than a copy.
            Transferable t = DatatransferSupport.createTransferable(getLookup(), widgetCake(), false, topComponent.getMode());
            // Only design mode removes the widget; in browse and query mode a cut leaves the form
            // unchanged. The cast requires the widget to be a DesignerHandle.
            if(ViewMode.DESIGN == topComponent.getMode()) {
                topComponent.deleteWidgets(Collections.singleton((IJCWidget.DesignerHandle) getIJCWidget()));
            }

            return t;
        } else {
            throw new CannotExportDataException();
        }
    }

    /**
     * Design mode always allows export. Browse and query mode need a schema cookie and a loaded
     * schema; any other mode, or a missing cookie or schema, gives false.
     */
    private boolean canExport() {
        ViewMode m = topComponent.getMode();
        if(m == ViewMode.DESIGN) {
            return true;
        } else if(m == ViewMode.BROWSE || m == ViewMode.QUERY) {
            SchemaProviderCookie schemaCookie = getLookup().lookup(SchemaProviderCookie.class);
            if(schemaCookie != null) {
                DFSchema schema = schemaCookie.getSchemaProvider(false).getState().getSchema();
                if(schema != null) {
                    if(isStructure()) {
                        // Structure data needs structure export rights and a structure export
                        // format that is not limited to MOL only.
                        return AccessControls.canExportStructures(schema) && !StructureExportFormat.isExportMolOnly();
                    } else {
                        return AccessControls.canExportData(schema);
                    }
                }
            }
        }

        return false;
    }

    /**
     * True as soon as one selected field is a structure field; no widget or no selected fields
     * gives false.
     */
    private boolean isStructure() {
        IJCWidget widget = getIJCWidget();
        if(widget == null) {
            return false;
        }

        for(DFField selectedField: widget.getSelectedFields()) {
            if(DFFields.isStructure(selectedField)) {
                return true;
            }
        }

        return false;
    }
}
