/*
 * Decides how clipboard content is pasted into a list container and performs it as a newly saved
 * list. tryToFindPasteType checks flavors in a fixed priority (list data, then single-field table
 * data, then plain text) and returns one of three private subclasses, or null when nothing fits.
 * Each subclass extracts values, asks the user when source and target fields differ, and passes
 * the values to ConvertListAction.saveList, marking the list temporary unless the destination
 * holds permanent lists.
 */
package com.im.ijc.core.datatransfer;

import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.ijc.core.api.cookie.ListContainerCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.ListDataTransferObject;
import com.im.ijc.core.api.datatransfer.TableDataTransferObject;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.lists.actions.ConvertListAction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.PasteType;

/**
 * ListDataPaste type.
 * 
 */
abstract class ListDataPasteType extends PasteType {
    private static final Logger LOG = Logger.getLogger(ListDataPasteType.class.getName());

    private Transferable transferable;
    private ListContainerCookie destination;

    private ListDataPasteType(ListContainerCookie destination, Transferable transferable) {
	this.destination = destination;
	this.transferable = transferable;
    }

    protected Transferable getOriginal() {
	return transferable;
    }

    protected ListContainerCookie getDestination() {
	return destination;
    }

    /**
     * Order matters: a transferable offering both list data and text, like ListDataTransferable,
     * is pasted as a list with its field and name rather than as comma-separated text.
     */
    static PasteType tryToFindPasteType(ListContainerCookie destination, Transferable transferable) {
	try {
	    if (transferable
		    .isDataFlavorSupported(IJCDataTransferFlavors.FLAVOR_LIST_DATA)) {
		DFField sourceField = ((ListDataTransferObject) transferable
			.getTransferData(IJCDataTransferFlavors.FLAVOR_LIST_DATA)).getField();
		// Lists built on calculated fields are not pasteable; null means no compatible paste type,
		// and the text fallback is not tried.
		return DFFields.isCalculated(sourceField) ? null : new FromList(destination,
			transferable);
	    } else if (transferable
		    .isDataFlavorSupported(IJCDataTransferFlavors.FLAVOR_TABLE_DATA)) {
		TableDataTransferObject tableData = (TableDataTransferObject) transferable
			.getTransferData(IJCDataTransferFlavors.FLAVOR_TABLE_DATA);
		// Only a table selection of exactly one field can become a list; with more fields the
		// result is null without falling back to text.
		return tableData.getFieldsCount() == 1 ? new FromTable(destination, transferable,
			tableData) : null;
	    } else {
		if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
		    return null;
		return new FromString(destination, transferable); // paste text
	    }
	} catch (UnsupportedFlavorException ex) {
	    // Failures are only logged; the method then falls through to return null as if no paste
	    // type matched.
	    LOG.log(Level.INFO, null, ex);
	} catch (IOException ex) {
	    LOG.log(Level.INFO, null, ex);
	}

	return null;
    }

    private static boolean confirmPasteFromDifferentEntity() {
	String title = NbBundle.getMessage(ListDataPasteType.class, "TITLE_ConfirmPaste");
	String msg = NbBundle
		.getMessage(ListDataPasteType.class, "WARNING_UnableToDoSmartPaste");
	NotifyDescriptor.Confirmation nd = new NotifyDescriptor.Confirmation(msg, title, NotifyDescriptor.YES_NO_OPTION,
		NotifyDescriptor.QUESTION_MESSAGE);
	return DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.YES_OPTION;
    }

    private static void showNoDataMessage() {
	Dialogs.showWarning(NbBundle.getMessage(ListDataPasteType.class, "MSG_NoDataInClipboard"));
    }

    // returns 2 for "Paste with conversion",
    // 1 for "Just paste values" and
    // 0 for cancelling the paste action
    private static int confirmConversion(DFField srcField, DFField targetField) {
	String title = NbBundle.getMessage(ListDataPasteType.class, "TITLE_ConfirmPaste");
	String msg = NbBundle.getMessage(ListDataPasteType.class, "MSG_ConvertListOrNot",
		srcField.getName(), targetField.getName());
	JButton pasteWithConversion = new JButton(NbBundle.getMessage(ListDataPasteType.class,
		"LBL_PasteWithConversion"));
	JButton justPasteValues = new JButton(NbBundle.getMessage(ListDataPasteType.class,
		"LBL_JustPasteValues"));

	NotifyDescriptor.Confirmation nd = new NotifyDescriptor.Confirmation(msg, title,
		NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
	// Custom buttons replace the YES/NO options given above, so notify returns the chosen JButton
	// instance, compared by identity below.
	nd.setOptions(new Object[] { pasteWithConversion, justPasteValues,
	    NotifyDescriptor.CANCEL_OPTION });
	Object ret = DialogDisplayer.getDefault().notify(nd);
	if (ret == justPasteValues) { // May select also red cross
	    return 1;
	} else {
	    // Any other result, such as CANCEL_OPTION or closing the window, maps to 0, so an
	    // unrecognised answer never pastes.
	    if (ret == pasteWithConversion)
		return 2;
	    else
		return 0;
	}
    }

    private static class FromString extends ListDataPasteType {
	private String dataAsString;

	FromString(ListContainerCookie destination, Transferable transferable)
		throws UnsupportedFlavorException, IOException {
	    super(destination, transferable);
	    dataAsString = (String) transferable.getTransferData(DataFlavor.stringFlavor);
	}

	@Override
	public Transferable paste() throws IOException {
	    List values = prepareData();
	    if (values.isEmpty()) {
		showNoDataMessage();
	    } else {
		DFField f = getDestination().getField();
		String name = IJCCoreUtils.generateNewListName();
		// The destination field serves as both source and target, so the text values are taken as
		// that field's values with no conversion.
		ConvertListAction.saveList(f, f, name, !getDestination().isPermanentListsContainer(),
			values);
	    }
	    return getOriginal();
	}

	private List prepareData() {
	    // Example: normalized text "12,15,17" splits into "12", "15" and "17"; String.split drops
	    // trailing empty strings, so "12,15," also gives two values, while "12,,15" keeps an empty
	    // middle value.
	    String normalized = UIUtilities.convertForPaste(dataAsString);
	    if (normalized.length() > 0) {
		String[] values = normalized.split(",");
		return Arrays.asList(values);
	    } else {
		// Empty text yields an empty list, which makes paste show the no-data warning instead of
		// saving anything.
		return Collections.EMPTY_LIST;
	    }
	}
    }

    private static class FromList extends ListDataPasteType {

	private ListDataTransferObject listDataObj;

	FromList(ListContainerCookie destination, Transferable transferable)
		throws UnsupportedFlavorException, IOException {
	    super(destination, transferable);
	    listDataObj = (ListDataTransferObject) transferable
		    .getTransferData(IJCDataTransferFlavors.FLAVOR_LIST_DATA);
	}

	@Override
	public Transferable paste() throws IOException {
	    // Choose some field; srcField is actually ignored in
	    // ConvertListAction; it is needed just to have
	    // acceptable parameter
	    DFField srcField = listDataObj.getField();
	    DFField targetField = getDestination().getField();

	    // When entities differ, a confirmed paste saves the values as if they belonged to the
	    // target field; a refusal ends the paste with nothing saved.
	    if (!srcField.getEntity().equals(targetField.getEntity())) {
		if (confirmPasteFromDifferentEntity()) {
		    srcField = targetField; // accept
		} else {
		    return getOriginal();
		}
	    }
	    if (!ConvertListAction.saveList(srcField, targetField, listDataObj.getName(),
		    !getDestination().isPermanentListsContainer(), listDataObj.getValues())) {
		return getOriginal(); // nothing saved: a cut keeps its source
	    }
	    // pasteCompleted returns true for a copy, so the original is returned; after a cut it
	    // starts removing the source list and returns false, so this method returns null.
	    return listDataObj.pasteCompleted() ? getOriginal() : null;
	}
    }

    private static class FromTable extends ListDataPasteType {

	private TableDataTransferObject tableData;

	FromTable(ListContainerCookie destination, Transferable transferable,
		TableDataTransferObject tableData) throws UnsupportedFlavorException, IOException {
	    super(destination, transferable);
	    this.tableData = tableData;
	}

	@Override
	public Transferable paste() throws IOException {
	    assert tableData.getFieldsCount() == 1;
	    List values = prepareData();
	    if (values.isEmpty()) {
		showNoDataMessage();
	    } else {
		DFField srcField = tableData.getFieldAt(0);
		DFField targetField = getDestination().getField();

		if (!srcField.getEntity().equals(targetField.getEntity())) {
		    if (confirmPasteFromDifferentEntity()) {
			srcField = targetField; // accept
		    } else {
			return getOriginal();
		    }
		} else {
		    // Same entity but a different field: the user chooses between converting, pasting raw
		    // values into the target field, or cancelling.
		    if (!srcField.equals(targetField)) {
			// ask for conversion in such case
			switch (confirmConversion(srcField, targetField)) {
			case 0: // cancelled
			    return getOriginal();
			case 1: // just paste values
			    srcField = targetField;
			    break;
			// Choice 2 (paste with conversion) leaves srcField as the table's field, so saveList
			// gets different source and target fields.
			default:
			    break;
			}
		    }
		}

		String name = IJCCoreUtils.generateNewListName();
		ConvertListAction.saveList(srcField, targetField, name,
			!getDestination().isPermanentListsContainer(), values);
	    }
	    // Unlike FromList, the result is always the original transferable, even for data from a
	    // cut; no source rows are removed here.
	    return getOriginal();
	}

	private List prepareData() {
	    List<Object> result = new ArrayList<Object>();
	    String fieldId = tableData.getFieldAt(0).getId();
	    int rowCount = tableData.getRowsCount();
	    for (int i = 0; i < rowCount; i++) {
		Object value = tableData.getRowAt(i).value(fieldId);
		// Empty strings count as missing: column values "A", "", null, "B" give ["A", "B"], and a
		// column with no non-empty value leads to the no-data warning.
		if (value instanceof String && ((String) value).length() == 0) {
		    value = null;
		}
		if (value != null) {
		    result.add(value);
		}
	    }
	    return result;
	}
    }
}
