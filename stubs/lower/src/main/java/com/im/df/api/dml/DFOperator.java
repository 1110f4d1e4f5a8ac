/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;

/** An operator of a query expression; the well-known ones are in {@link Operators}. */
public interface DFOperator {

    /** The stable name stored in saved queries and settings. */
    String getPersistName();

    String getDisplayName();

    /** The least number of operands, the field reference included. */
    int getMinOperands();

    boolean isFieldAcceptableAsOperand(DFField field);
}
