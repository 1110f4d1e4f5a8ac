/* Stand-in for the absent schema metadata DAO (com.chemaxon.ijc.db.dao.schema.api): only the members the IJC core module calls. */
package com.chemaxon.ijc.db.dao.schema.api;

/** Reads the user details tables of a schema. */
public interface IjcUserDetailsDao {

    boolean tablesExist();
}
