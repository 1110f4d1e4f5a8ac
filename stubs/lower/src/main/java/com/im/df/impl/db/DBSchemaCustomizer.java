/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.df.impl.db.ui.ItemCustomizer;

/** The property page of a schema (found by the bean naming convention for {@link DBSchema}). */
public class DBSchemaCustomizer extends ItemCustomizer {
}
