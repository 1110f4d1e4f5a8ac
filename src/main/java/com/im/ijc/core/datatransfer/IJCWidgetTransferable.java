/*
 * Carries a widget handle through the clipboard under the single widget flavor;
 * DatatransferSupport builds it when copying or cutting a whole widget in design mode.
 */
package com.im.ijc.core.datatransfer;

import com.google.common.base.Preconditions;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.IJCWidgetTransferObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

class IJCWidgetTransferable implements Transferable {

    private final IJCWidgetTransferObject handle;

    IJCWidgetTransferable(IJCWidgetTransferObject handles) {
        // Rejects a null handle at construction, so getTransferData never returns null.
        this.handle = Preconditions.checkNotNull(handles, "handles");
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{IJCDataTransferFlavors.FLAVOR_WIDGET};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor == IJCDataTransferFlavors.FLAVOR_WIDGET;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor, including the string flavor, is refused, since matching is by identity
        // against the widget flavor alone.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return handle;
    }

}
