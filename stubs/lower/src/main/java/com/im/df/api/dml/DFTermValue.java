/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

/** A constant operand of a query expression. */
public interface DFTermValue extends DFTerm {

    Object getValue();
}
