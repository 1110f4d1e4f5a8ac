package com.im.ijc.core.api.datatransfer;

import com.im.df.api.ddl.DFField;

import java.util.List;

/**
 * Carries the DF field and list to be transfered.
 */
public interface ListDataTransferObject extends IJCTransferObject {

    /**
     * Returns the name of the list.
     * @return the name of the list
     */
    public String getName();

    /**
     * Returns the Data Foundation field related to the listed item
     * collection. Can be null.
     * @return the field
     */
    public DFField getField();

    /**
     * Returns the list of values.
     * @return the list of values
     */
    public List getValues();

    /**
     * Commands the implementation to act on the successfully finished paste action.
     * @return true if the paste action is completed successfully<br/>
     *          false if the paste action can not be performed everything is okay
     */
    public boolean pasteCompleted();
}
