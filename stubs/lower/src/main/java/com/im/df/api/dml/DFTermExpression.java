/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import java.util.List;
import java.util.Map;

/** An immutable query expression: an operator applied to operands, with options. */
public interface DFTermExpression extends DFTerm {

    /** The query that selects all rows. */
    DFTermExpression ALL_DATA = DFTermsFactory.createAllData();

    DFOperator getOperator();

    List<DFTerm> getOperands();

    /** The options; a read-only map. */
    Map<String, Object> getOptions();

    boolean isAllData();

    /** A copy with the options replaced by the given ones. */
    DFTermExpression changeOptions(Map<String, Object> options);

    /** A copy with another operator. */
    DFTermExpression changeOperator(DFOperator operator);

    /** Checks the expression against the data tree it is to run on. */
    TermErrors validate(DFDataTree dataTree);
}
