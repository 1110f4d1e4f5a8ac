package com.im.ijc.core.api.datatransfer;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFTermExpression;

/**
 * Carries the <code>DFDataTree</code> object to be transfered.
 */
public interface QueryDataTransferObject extends IJCTransferObject {

    /**
     * Returns the name of this query.
     * @return the name of this query
     */
    public String getName();

    /**
     * Returns the <code>DFDataTree</code> of the stored form query. Never null.
     * @return the stored form query's datatree.
     */
    public DFDataTree getDataTree();

    /**
     * Returns the expression of the stored form query.
     * @return the query expression
     */
    public DFTermExpression getExpression();

    /**
     * Commands the implementation to act on the successfully finished paste action.
     * @return true if the paste action is completed successfully<br/>
     *          false if the paste action can not be performed everything is okay
     */
    public boolean pasteCompleted();
}
