package com.im.ijc.core.api.datatransfer.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.im.commons.Callback;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.datatransfer.IJCDataTransferFlavors;
import com.im.ijc.core.api.datatransfer.IJCTransferObject;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.datatransfer.MultiTransferObject;

/**
 * Registered on every ready schema via SchemaRegistration. When a schema is invalidated, this
 * empties the system clipboard if its contents came from that schema, so nothing can be pasted
 * from it afterwards.
 */
public final class ClipboardCleaner implements Callback<DFSchema> {

    @VisibleForTesting
    static final ClipboardCleaner INSTANCE = new ClipboardCleaner();

    private static final Logger LOG = Logger.getLogger(ClipboardCleaner.class.getName());

    private ClipboardCleaner() {
    }

    @Override
    public void apply(final DFSchema schema) {
        final Clipboard clipboard = Lookup.getDefault().lookup(Clipboard.class);
        final Transferable transferable = clipboard.getContents(null);
        if (transferable != null) {
            clearClipboardIfNeeded(transferable, schema, clipboard);
        }
    }

    /**
     * Tries to clear the clipboard if the supplied transferable contains copied
     * data from the supplied schema.
     *
     * @param transferable The Transferable that contains the copied data.
     * @param schema The schema that is closing.
     * @param clipboard The clipboard to clear.
     * @return true iff clipboard was cleared.
     */
    private boolean clearClipboardIfNeeded(Transferable transferable, final DFSchema schema, Clipboard clipboard) {
        // Flavors are checked in order, and the first one whose data belongs to the schema clears
        // the clipboard; the remaining flavors are not inspected.
        for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
            Object data;
            try {
                data = transferable.getTransferData(flavor);
            } catch (UnsupportedFlavorException | IOException ex) {
                continue; // we cannot get the data with the given flavor so there is no reason to search schema for it
            }
            // Each part of a multi-object transfer is checked recursively, and one matching part
            // clears the whole clipboard.
            if (data instanceof MultiTransferObject) {
                MultiTransferObject mto = (MultiTransferObject) data;
                for (int i = 0; i < mto.getCount(); i++) {
                    if (clearClipboardIfNeeded(mto.getTransferableAt(i), schema, clipboard)) {
                        return true;
                    }
                }
            } else {
                final Collection<? extends DFSchema> schemaFromData = findSchemas(flavor, data, schema);
                if (schemaFromData.contains(schema)) {
                    // The clipboard is replaced with a transferable offering no flavors rather
                    // than being set to null.
                    clipboard.setContents(new EmptyTransferable(), null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Strategy to get schema from data depending on the flavor of the data. If
     * you add a new flavor please add the case here too.
     *
     * @param flavor the flavor of the data
     * @param data the transferred data
     * @param closingSchema the schema that is closing
     * @return the schemas the data comes from
     */
    private Collection<? extends DFSchema> findSchemas(DataFlavor flavor, Object data, final DFSchema closingSchema) {
        // Order matters: IJCTransferObject first, then DFItem, and finally an unrecognised IJC
        // custom flavor, which is treated as coming from the closing schema.
        if (data instanceof IJCTransferObject) {
            return ((IJCTransferObject) data).getSchemas();
        } else if (data instanceof DFItem) {
            return ImmutableList.of(DFSchemas.find((DFItem) data));
        } else if (IJCDataTransferFlavors.isIJCCustomFlavor(flavor)) {
            LOG.log(Level.WARNING, "{0} should implement IJCTransferObject or DFItem as specified in IJCDataTransferFlavors.isIJCCustomFlavor", data);
            return ImmutableList.of(closingSchema); // clear the clipboard because we do not know its origin
        }
        // Foreign flavors report no schema, so the clipboard is left untouched.
        return ImmutableList.of();
    }

    public static class SchemaRegistration extends DIFUtilities.SchemaReadyRunnable {

        public static final DIFUtilities.SchemaReadyRunnable INSTANCE = new SchemaRegistration();

        public SchemaRegistration() {
        }

        public void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema) {
            // The single shared instance handles invalidation for all schemas.
            DFItems.onInvalidate(schema, ClipboardCleaner.INSTANCE);
        }
    }

    private static final class EmptyTransferable implements Transferable {

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return false;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return null;
        }
    }
}
