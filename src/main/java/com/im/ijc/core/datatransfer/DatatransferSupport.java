package com.im.ijc.core.datatransfer;

import chemaxon.marvin.modules.datatransfer.ClipboardHandler;
import chemaxon.struc.Molecule;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.actions.DeleteSelectedDataAction;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.GenericQueryCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.ListContainerCookie;
import com.im.ijc.core.api.cookie.QueryContainerCookie;
import com.im.ijc.core.api.datatransfer.IJCWidgetTransferObject;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.core.api.views.ViewMode;
import com.im.ijc.core.api.views.VisualWidgetHandle;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;

/**
 * Common routines for DataTransfer/clipboard operations related to IJC.
 * 
 */
public final class DatatransferSupport {
    @SuppressWarnings("unused")
    private static final Logger LOG = Logger.getLogger(DatatransferSupport.class.getName());

    static class StructureSelectionInfo {
	DFField field;
	DFResultSet.VertexState vs;
	SelectionDescription selection;
	Comparable<?> rowId;
	MarvinStructure currentValue;
	Properties userSettingsProps;
    }

    /**
     * Always true, because a widget can always be copied even when its data cannot.
     */
    public static boolean canCopy(IJCWidgetCookie cake) {
	return canCopyWidget() || canCopyData(cake);
    }

    public static boolean canCut(IJCWidgetCookie cake) {
	return canCutWidget() || canCutData(cake);
    }

    private static boolean canCopyWidget() {
	return true; // ok - we can always copy the component
    }

    /**
     * Data can be copied only when the widget has a vertex state that is not locked, at least one
     * field is selected and at least one row is selected.
     */
    static boolean canCopyData(IJCWidgetCookie cake) {
	IJCWidget ijcw = cake.getWidget();
	DFResultSet.VertexState vs = ijcw.getVertexState();
	return vs != null && !DIFUtilities.getLockable(vs).isLocked()
		&& ijcw.getSelectedFields().size() > 0 && !vs.getSelection().isEmpty();
    }

    private static boolean canCutWidget() {
	return true; // ok - we can cut the component
    }

    /**
     * Cut requires everything copy does, plus the delete-selected-data action being enabled for
     * this widget.
     */
    static boolean canCutData(IJCWidgetCookie cake) {
	if (canCopyData(cake)) {
	    DeleteSelectedDataAction delSelection = SystemAction.get(DeleteSelectedDataAction.class);
	    return delSelection.enableAccordingToCurrentSelection(cake.getWidget());
	} else {
	    return false;
	}
    }

    /**
     * Creates the transferable for table data.
     */
    public static Transferable createTableData(IJCWidgetCookie cake) {
	// The second argument is the copy flag, as in createTransferable, so this always produces a
	// copy.
	return new TableDataTransferable(cake, true, false, true);
    }

    /**
     * Static helpers only; no instances.
     */
    private DatatransferSupport() {
    }

    /**
     * Creates the transferable for full IJCWidget, selected data and selected
     * structure cell.
     */
    public static Transferable createTransferable(Lookup lookup, IJCWidgetCookie cake,
	    boolean copyOrCut, ViewMode viewMode) {
	if (viewMode == ViewMode.DESIGN) {
	    VisualWidgetHandle vwh = lookup.lookup(VisualWidgetHandle.class);
	    // Both checks always return true, so any widget handle found here wins.
	    if (vwh != null
		    && ((copyOrCut && canCopyWidget()) || (!copyOrCut && canCutWidget()))) {
		return new IJCWidgetTransferable(new IJCWidgetTransferObject(vwh));
	    }
	}
	List<Transferable> list = new ArrayList<Transferable>();
	if ((copyOrCut && canCopyData(cake)) || (!copyOrCut && canCutData(cake))) {
	    list.add(new TableDataTransferable(cake, copyOrCut, true, false));
	}
	// The structure is offered for cut as well as copy, and does not depend on the data checks
	// above.
	StructureSelectionInfo info = findStructureSelectionInfo(cake, true);
	if (info != null && info.currentValue != null) {
	    Transferable t = ClipboardHandler.getTransferableFor(
		    fixMolNecessary(info.currentValue), info.userSettingsProps);
	    list.add(t);
	}
	// The list is empty when neither data nor a structure value is available.
	return new MultiTransferable(list);
    }

    /**
     * Looks for compatible paste type in the specified destination.
     * 
     * @param destination
     *            container cookie (panel in canvas area/data view/etc.)
     * @param t
     *            transferable data
     * @return paste type implementation or <code>null</code> if no compatible
     *         paste type found
     */
    public static PasteType tryToFindPasteType(IJCWidgetCookie destination, Transferable t) {
	// Try to use FLAVOR_TABLE_DATA. TableDataPasteType can assist
	// with widget/selection destinations.
	PasteType pt = TableDataPasteType.tryToFindPasteType(destination, true, t);
	if (pt != null) {
	    return pt;
	}

	// FLAVOR_TABLE_DATA failed - maybe there is a structure cell selected
	// in the destination ?
	StructureSelectionInfo structureSel = findStructureSelectionInfo(destination, false);
	// Structure paste is tried only when the destination has exactly one structure cell selected.
	if (structureSel != null) {
	    pt = StructurePasteType.tryToFindPasteType(destination, t);
	    if (pt != null) {
		return pt;
	    }
	}

	// try FLAVOR_TABLE_DATA again, this time TableDataPasteType works
	// with structure provider as destination
	//N.B. It is important *not* to call this before 'structureSel' check,
	// especially for DataViewTopComponent...
	return TableDataPasteType.tryToFindPasteType(destination, false, t);
    }

    /**
     * The clipboard always gets at least a 2D molecule. Natives with fewer than 2 dimensions are
     * replaced by the 2D form, and 2D or 3D natives are kept as they are.
     */
    private static Molecule fixMolNecessary(MarvinStructure struct) {
	Molecule m = struct.getNative();
	if (m.getDim() < 2) {
	    m = struct.getNative2D();
	}
	return m;
    }

    /**
     * Returns null unless the cookie exists, exactly one field is selected, that field has the
     * structure capability, a vertex state exists and exactly one row is selected. With
     * obtainCurrentValue false, currentValue and userSettingsProps stay null.
     */
    static StructureSelectionInfo findStructureSelectionInfo(IJCWidgetCookie cake,
	    boolean obtainCurrentValue) {
	if (cake == null) {
	    return null;
	}
	IJCWidget ijcw = cake.getWidget();
	List<? extends DFField> fields = ijcw.getSelectedFields();
	if (fields.size() != 1) {
	    return null;
	}
	StructureSelectionInfo info = new StructureSelectionInfo();
	info.field = fields.get(0);
	if (DIFUtilities.findCapability(info.field, DFFieldStructureCapability.class) == null) {
	    return null;
	}
	info.vs = ijcw.getVertexState();
	if (info.vs == null) {
	    return null;
	}
	info.selection = info.vs.getSelection();
	if (!info.selection.isSingleRow()) {
	    return null;
	}
	// With a single-row selection, the minimum index is that row.
	info.rowId = info.vs.getIdAt(info.selection.getMinSelectionIndex());

	if (obtainCurrentValue) {
	    // At this place, we also want to obtain current value in the
	    // structure cell.
	    if (ijcw instanceof IJCWidget.RendererProvider) {
		IJCWidget.RendererProvider rp = (IJCWidget.RendererProvider) ijcw;
		Object obj = rp.getRendererForField(info.field);
		if (obj instanceof StructureRendererCapability) {
		    // we want to copy the settings of the renderer to
		    // destination...
		    Properties props = new Properties();
		    ((StructureRendererCapability) obj).addUserSettingsTo(props);
		    info.userSettingsProps = props;
		}
	    }
	    // Loads just this one row, with a no-op progress environment.
	    Map<String, Object> rowData = (Map) info.vs.getData(
		    Collections.singletonList(info.rowId), DFEnvironmentRO.DEV_NULL).get(info.rowId);
	    Object value = rowData.get(info.field.getId());
	    // Values of any other type leave currentValue null, so createTransferable adds no
	    // structure.
	    if (value instanceof MarvinStructure) {
		info.currentValue = (MarvinStructure) value;
	    }
	}

	return info;
    }

    public static Transferable createTransferable(GenericListCookie cake, boolean copyOrCut) {
	return new ListDataTransferable(cake, copyOrCut);
    }

    public static Transferable createTransferable(GenericQueryCookie cake, boolean copyOrCut) {
	return new QueryDataTransferable(cake, copyOrCut);
    }

    public static PasteType tryToFindPasteType(ListContainerCookie destination, Transferable t) {
	return ListDataPasteType.tryToFindPasteType(destination, t);
    }

    public static PasteType tryToFindPasteType(QueryContainerCookie destination, Transferable t) {
	return QueryDataPasteType.tryToFindPasteType(destination, t);
    }
}
