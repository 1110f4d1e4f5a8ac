package com.im.ijc.core.api.datatransfer;

import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.datatransfer.DatatransferSupport;

import java.awt.datatransfer.Transferable;

/**
 * Creates table data related transferables. Use for custom data transfer
 * implementation.
 *
 */
public final class TableDataTransferSupport {

    /**
     * Creates a transferable from the given widget and returns it.
     *
     * @param cake the cake that holds the widget
     * @return the transferable from the given widget
     */
    public static Transferable createTableData(final IJCWidgetCookie cake) {
        // Thin public entry point; all the work is done by DatatransferSupport.
        return DatatransferSupport.createTableData(cake);
    }

    /**
     * Default hidden constructor, to make sure it won't be instantiated.
     */
    private TableDataTransferSupport() {
    }
}
