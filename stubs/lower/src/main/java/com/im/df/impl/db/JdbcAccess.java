/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import javax.sql.DataSource;

/** What the data layer needs from a schema kept in a JDBC database: the schema implements it. */
public interface JdbcAccess {

    /** The connections to the schema's database. */
    DataSource getDataSource();
}
