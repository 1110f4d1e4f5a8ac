/*
 * Packages a list for the clipboard in two forms: a ListDataTransferObject holding the list's
 * name, field and values, and a comma-joined text of those values. For a cut, the transfer object
 * keeps a weak reference to the source cookie, and ListDataPasteType calls pasteCompleted after a
 * successful save so the source list can be deleted.
 */
package com.im.ijc.core.datatransfer;

import com.google.common.collect.ImmutableList;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.GenericListCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.ListDataTransferObject;
import com.im.ijc.core.api.lists.TemporaryList;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.openide.util.NbBundle;

class ListDataTransferable implements Transferable {
    private String valueAsString;
    private ListDataTransferObject listDataTransferObj;

    ListDataTransferable(GenericListCookie cake, boolean copyOrCut) {
	listDataTransferObj = new ListDataTransferObjectImpl(cake, copyOrCut);
	// The text is built once here and does not follow later changes to the values.
	valueAsString = createValueAsString(listDataTransferObj.getValues());
    }

    public DataFlavor[] getTransferDataFlavors() {
	return new DataFlavor[] { IJCDataTransferFlavors.FLAVOR_LIST_DATA, DataFlavor.stringFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
	return flavor == IJCDataTransferFlavors.FLAVOR_LIST_DATA || flavor == DataFlavor.stringFlavor;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
	if (flavor == IJCDataTransferFlavors.FLAVOR_LIST_DATA) {
	    return listDataTransferObj;
	} else if (flavor == DataFlavor.stringFlavor) {
	    return valueAsString;
	} else {
	    throw new UnsupportedFlavorException(flavor);
	}
    }

    /**
     * Joins values with commas and no spaces: [3, 7, 9] becomes "3,7,9", an empty list becomes "",
     * and a null element appears as "null".
     */
    private static String createValueAsString(List values) {
	StringBuilder sb = new StringBuilder();
	Iterator iter = values.iterator();
	if (iter.hasNext()) {
	    sb.append(iter.next());
	    while (iter.hasNext()) {
		sb.append(",").append(iter.next());
	    }
	}
	return sb.toString();
    }

    private static class ListDataTransferObjectImpl implements ListDataTransferObject {
	private String name;
	private DFField field;
	private List values;
	private WeakReference<GenericListCookie> cookieRef;

	ListDataTransferObjectImpl(GenericListCookie cake, boolean copyOrCut) {
	    name = cake.getName();
	    field = cake.getField();
	    values = cake.getValues();
	    // copyOrCut is true for a copy; only a cut keeps a reference to the source cookie, and a
	    // weak one, so the pending clipboard does not keep the source alive.
	    cookieRef = copyOrCut ? null : new WeakReference<GenericListCookie>(cake);
	}

	public String getName() {
	    return name;
	}

	public List getValues() {
	    // Callers get a read-only view of the list obtained from the cookie.
	    return Collections.unmodifiableList(values);
	}

	public DFField getField() {
	    return field;
	}

	/**
	 * Returns true when nothing more is needed, and false once removal of the cut source has been
	 * requested.
	 */
	public boolean pasteCompleted() {
	    GenericListCookie origCake = cookieRef == null ? null : cookieRef.get();
	    if (origCake == null) { // either copy operation or the source is gone
		return true;
	    }
	    if (origCake instanceof TemporaryListCookie) {
		TemporaryList list = ((TemporaryListCookie) origCake).getList();
		// A temporary source list is removed at once from its entity's temporary lists.
		TemporaryListsAndQueries.getListsFor(list.getEntity()).removeItem(list);
	    } else if (origCake instanceof PermanentListCookie) {
		final DFList list = ((PermanentListCookie) origCake).getItem();
		String msg = NbBundle.getMessage(ListDataTransferable.class, "MSG_DeletingSourceList",
			list.getName());
		// A permanent list is handed to a UIBackgroundRunnerRW with the list's lockable, whose
		// request-processor phase removes it from its entity.
		UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(list),
			msg, false) {
		    public void phase1InRequestProcessor() {
			list.getEntity().getLists().remove(list, true, getEnvironment());
		    }
		};
		runner.start();
	    }
	    // A cookie of neither list type is left untouched but still reported as false.
	    return false;
	}

	public Collection<? extends DFSchema> getSchemas() {
	    if (field == null) {
		// Without a field there is no entity to ask, so no schema is reported.
		return ImmutableList.of();
	    }
	    return ImmutableList.of(field.getEntity().getSchema());
	}
    }
}
