package com.im.ijc.core.api.datatransfer;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;

import java.awt.datatransfer.DataFlavor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Our custom data transfer flavors.
 * In particular, can be used to filter non-IJC transfers. 
 */
public final class IJCDataTransferFlavors {
    
    private IJCDataTransferFlavors() {}
    
    /**
     * Declared before the flavors so that it is already initialised when create runs during static
     * initialisation.
     */
    private static final Logger LOG = Logger.getLogger(IJCDataTransferFlavors.class.getName());

    /**
     * Flavor for transfer of {@link TableDataTransferObject}.
     */
    public static final DataFlavor FLAVOR_TABLE_DATA = create("application/ijc_table_data",
        TableDataTransferObject.class, "MSG_DataTableDataFlavor");

    /**
     * Flavor for transfer of {@link IJCWidgetTransferObject}.
     */
    public static final DataFlavor FLAVOR_WIDGET = create("application/ijc_widget",
        IJCWidgetTransferObject.class, "MSG_WidgetDataFlavor");

    /**
     * Flavor for transfer of {@link ListDataTransferObject}.
     */
    public static final DataFlavor FLAVOR_LIST_DATA = create("application/ijc_list_data",
        ListDataTransferObject.class, "MSG_ListDataFlavor");

    /**
     * Flavor for transfer of {@link QueryDataTransferObject}.
     */
    public static final DataFlavor FLAVOR_QUERY_DATA = create("application/ijc_query_data",
        QueryDataTransferObject.class, "MSG_QueryDataFlavor");

    /**
     * Flavor for transfer of {@link DFView}.
     */
    public static final DataFlavor FLAVOR_DF_VIEW = create("application/df_view",
        DFView.class, "MSG_DFViewFlavor");

    /**
     * Flavor for transfer of {@link DFField}.
     */
    public static final DataFlavor FLAVOR_DF_FIELD = create("application/df_field",
        DFField.class, "MSG_DFFieldFlavor");
    
    /**
     * Guava's ImmutableList.of rejects null elements, so every flavor listed here must have been
     * created successfully.
     */
    private static final ImmutableList<DataFlavor> ALL_FLAVORS =
            ImmutableList.of(FLAVOR_DF_VIEW, FLAVOR_DF_FIELD, FLAVOR_LIST_DATA, FLAVOR_QUERY_DATA, FLAVOR_TABLE_DATA, FLAVOR_WIDGET);

    /**
     * Checks whether the given flavor is one of the IJC custom flavors.
     */
    public static boolean isIJCCustomFlavor(DataFlavor flavor) {
        // Compared with DataFlavor.equals, so an equal flavor created elsewhere also counts.
        return ALL_FLAVORS.contains(flavor);
    }
    
    /**
     * Appends the representation class to the MIME type and resolves it through that class's own
     * class loader. For example, "application/df_view;class=" followed by DFView's full name. On
     * failure it logs at INFO and returns null.
     */
    private static DataFlavor create(String mimeType, Class<?> transferObjectClass,
        String humanPresentableNameKey)
    {
        String fullMimeType = mimeType + ";class=" + transferObjectClass.getName();
        String humanPresentableName = NbBundle.getMessage(IJCDataTransferFlavors.class, humanPresentableNameKey);
        try {
            return new DataFlavor(fullMimeType, humanPresentableName, transferObjectClass.getClassLoader());
        } catch (Exception exc) {
            LOG.log(Level.INFO, "Can't create datatransfer flavor for "+humanPresentableName, exc);
            return null;
        }
    }
    
}
