/* Stand-in for the absent commons library (com.im.commons.db.ddl): only the members the IJC core module calls. */
package com.im.commons.db.ddl;

/**
 * Database-independent kinds of column values.
 */
public enum GenericColumnType {
    BOOLEAN,
    INTEGER,
    FLOAT,
    TEXT
}
