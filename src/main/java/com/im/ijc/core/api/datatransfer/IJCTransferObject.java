package com.im.ijc.core.api.datatransfer;

import com.im.df.api.ddl.DFSchema;

import java.util.Collection;

/**
 * Interface for transferred objects which refer to {@link DFSchema}s.
 */
public interface IJCTransferObject {
    /**
     * Getter for set of schemas to which this object refers.
     */
    Collection<? extends DFSchema> getSchemas();

}
