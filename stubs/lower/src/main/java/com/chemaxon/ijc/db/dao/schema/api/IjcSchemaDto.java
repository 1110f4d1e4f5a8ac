/* Stand-in for the absent schema metadata DAO (com.chemaxon.ijc.db.dao.schema.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.db.dao.schema.api;

/** One schema record: the schema's id and its stored description (marshalled schema info). */
public final class IjcSchemaDto {

    private final String itemId;
    private final String data;

    public IjcSchemaDto(String itemId, String data) {
        this.itemId = itemId;
        this.data = data;
    }

    public String getItemId() {
        return itemId;
    }

    public String getData() {
        return data;
    }
}
