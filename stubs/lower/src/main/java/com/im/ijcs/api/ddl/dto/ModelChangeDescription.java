/* Stand-in for the absent schema definition layer (com.im.ijcs): only the members the IJC core module calls. */
package com.im.ijcs.api.ddl.dto;

/** One change of the schema model: what kind of item changed, how, and the item before and after. */
public final class ModelChangeDescription {

    public enum MetaDataType {
        SCHEMA_ITEM,
        INDEX
    }

    public enum ChangeType {
        CREATE,
        UPDATE,
        DELETE
    }

    private final MetaDataType metaDataType;
    private final ChangeType changeType;
    private final Object oldItem;
    private final Object newItem;

    public ModelChangeDescription(MetaDataType metaDataType, ChangeType changeType, Object oldItem, Object newItem) {
        this.metaDataType = metaDataType;
        this.changeType = changeType;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public MetaDataType getMetaDataType() {
        return metaDataType;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    /** The item before the change; null for a creation. */
    public Object getOldItem() {
        return oldItem;
    }

    /** The item after the change; null for a deletion. */
    public Object getNewItem() {
        return newItem;
    }

    @Override
    public String toString() {
        return changeType + " " + metaDataType + ": " + oldItem + " -> " + newItem;
    }
}
