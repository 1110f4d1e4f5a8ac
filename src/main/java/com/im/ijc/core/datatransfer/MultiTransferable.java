/*
 * Combines several Transferable objects into one that offers the union of their data flavors and
 * passes each data request to the first source that supports the requested flavor. The constructor
 * copies the source list and gathers the flavors once. getTransferDataFlavors and
 * isDataFlavorSupported then work from that fixed set, while getTransferableFor asks the sources
 * themselves at request time.
 */
package com.im.ijc.core.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accesses multiple Transferable objects and selects the appropriate one according to data
 * flavor.
 */
class MultiTransferable implements Transferable {
    private static final Logger LOG = Logger.getLogger(MultiTransferable.class.getName());

    private List<Transferable> transferables;
    private DataFlavor[] dataFlavors;

    public MultiTransferable(List<Transferable> transferables) {
        // Copying the list keeps later changes to the caller's list from altering which sources
        // are consulted.
        this.transferables = new ArrayList<>(transferables);

        // The HashSet drops flavors that several sources share, so each equal flavor appears once,
        // and the array's order does not follow the sources.
        Set<DataFlavor> flavors = new HashSet<>();
        for (Transferable t : transferables) {
            DataFlavor[] list = t.getTransferDataFlavors();
            for (DataFlavor f : list) {
                flavors.add(f);
            }
        }

        dataFlavors = flavors.toArray(new DataFlavor[flavors.size()]);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return dataFlavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Compares by reference, so a DataFlavor that is equal to a listed one but is a different
        // instance is reported as unsupported.
        for (DataFlavor f : dataFlavors) {
            if (f == flavor) {
                return true;
            }
        }
        return false;
    }

    public Transferable getTransferableFor(DataFlavor flavor) throws UnsupportedFlavorException,
            IOException {
        // Sources are tried in list order, so when two support the flavor the earlier one supplies
        // the data.
        for (Transferable t : transferables) {
            if (t.isDataFlavorSupported(flavor)) {
                return t;
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
            IOException {
        try {
            return getTransferableFor(flavor).getTransferData(flavor);
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.log(Level.FINE, "Exception received, but deferred.", e);
            return null;
        }
    }
}
