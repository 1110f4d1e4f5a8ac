/*
 * Wraps a single DFItem for AWT data transfer, offering it under one caller-chosen flavor and also
 * as plain text.
 */
package com.im.ijc.core.datatransfer;

import com.im.df.api.ddl.DFItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Class for transferring single DFItem.
 * 
 */
public class DFItemTransferable implements Transferable {
    private DFItem dfItem;
    private DataFlavor flavor;

    /** Creates a new instance of DFItemTransferable */
    public DFItemTransferable(DFItem dfItem, DataFlavor flavor) {
	this.dfItem = dfItem;
	this.flavor = flavor;
    }

    public DataFlavor[] getTransferDataFlavors() {
	return new DataFlavor[] { flavor, DataFlavor.stringFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
	// Flavors are compared by identity, so only the very instance passed to the constructor or
	// DataFlavor.stringFlavor matches.
	return this.flavor == flavor || flavor == DataFlavor.stringFlavor;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
	if (this.flavor == flavor) {
	    return dfItem;
	} else if (flavor == DataFlavor.stringFlavor) {
	    // The text flavor yields the item's toString result rather than the item itself.
	    return dfItem.toString();
	} else {
	    throw new UnsupportedFlavorException(flavor);
	}
    }
}
