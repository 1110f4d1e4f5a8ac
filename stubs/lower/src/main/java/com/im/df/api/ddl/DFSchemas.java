/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

/** Finds the schema an item belongs to. */
public final class DFSchemas {

    private DFSchemas() {
    }

    /** The schema of the item (the item itself for a schema), or null if it is not known. */
    public static DFSchema find(DFItem item) {
        if (item == null) {
            return null;
        }
        if (item instanceof DFSchema) {
            return (DFSchema) item;
        }
        if (item instanceof DFEntity) {
            return ((DFEntity) item).getSchema();
        }
        if (item instanceof DFField) {
            DFEntity entity = ((DFField) item).getEntity();
            return entity == null ? null : entity.getSchema();
        }
        if (item instanceof DFDataTree) {
            return ((DFDataTree) item).getSchema();
        }
        if (item instanceof DFView) {
            return find(((DFView) item).getDataTree());
        }
        if (item instanceof DFQuery) {
            return find(((DFQuery) item).getDataTree());
        }
        if (item instanceof DFList) {
            return find(((DFList) item).getEntity());
        }
        if (item instanceof DFScript) {
            return find(((DFScript) item).getParent());
        }
        if (item instanceof DFRelationship) {
            DFRelationship.Direction forward = ((DFRelationship) item).getForward();
            return forward == null ? null : find(forward.getSrcField());
        }
        return null;
    }
}
