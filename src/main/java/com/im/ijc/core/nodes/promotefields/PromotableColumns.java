/*
 * Answers whether a database column may be promoted to a field and whether it starts checked, by
 * asking each PromotableColumnProvider in the default Lookup in turn. The first non-null answer
 * wins; when every provider returns null, or none is registered, both answers are true.
 */
package com.im.ijc.core.nodes.promotefields;

import com.chemaxon.dif.db.spi.field.PromotableColumnProvider;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;

import java.util.Collection;

import org.openide.util.Lookup;

final class PromotableColumns {

    private PromotableColumns() {
    }

    /**
     * Looked up on every call, so providers registered later are still consulted.
     */
    private static Collection<? extends PromotableColumnProvider> getProviders() {
        return Lookup.getDefault().lookupAll(PromotableColumnProvider.class);
    }

    public static boolean isPromotable(DFEntity entity, DBTableInfo ti, DBColInfo colInfo) {
        for (PromotableColumnProvider provider : getProviders()) {
            final Boolean result = provider.isPromotable(entity, ti, colInfo);
            if (result != null) {
                return result;
            }
        }
        // promotable by default
        return true;
    }

    /**
     * Used only when the caller passes no explicit selection.
     */
    public static boolean isIncluded(DFEntity entity, DBTableInfo ti, DBColInfo colInfo) {
        for (PromotableColumnProvider provider : getProviders()) {
            final Boolean result = provider.isIncluded(entity, ti, colInfo);
            if (result != null) {
                return result;
            }
        }
        // include all columns by default
        return true;
    }
}
