/* Stand-in for the absent data request API (com.chemaxon.ijc.commons.datarequest.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Objects;

/** Names a field by its entity's id and its own id, independent of any open schema. */
public final class FieldReference {

    private final String entityId;
    private final String fieldId;

    public FieldReference(String entityId, String fieldId) {
        this.entityId = entityId;
        this.fieldId = fieldId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FieldReference)) {
            return false;
        }
        FieldReference other = (FieldReference) o;
        return Objects.equals(entityId, other.entityId) && Objects.equals(fieldId, other.fieldId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, fieldId);
    }

    @Override
    public String toString() {
        return entityId + "." + fieldId;
    }
}
