/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.df.impl.db.ui.ItemCustomizer;

/** The property page of the items (found by the bean naming convention for {@link DBItem}). */
public class DBItemCustomizer extends ItemCustomizer {
}
