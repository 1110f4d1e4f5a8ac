/* Stand-in for the absent schema definition layer (com.im.ijcs): only the members the IJC core module calls. */
package com.im.ijcs.api.ddl.dto;

import java.util.ArrayList;
import java.util.List;

/** The stored description of a schema (a bean, kept in marshalled form). */
public class SchemaInfo {

    /** How the schema loads its items. */
    public enum PerformanceMode {
        CACHING,
        LAZY_LOADING,
        EAGER
    }

    private String name;
    private List<String> dbSchemasNames = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The database schemas the schema uses. */
    public List<String> getDbSchemasNames() {
        return dbSchemasNames;
    }

    public void setDbSchemasNames(List<String> dbSchemasNames) {
        this.dbSchemasNames = dbSchemasNames == null ? new ArrayList<String>() : new ArrayList<>(dbSchemasNames);
    }
}
