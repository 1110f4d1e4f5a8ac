/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

/** A part of a query: an expression, a field reference, a value or a count. */
public interface DFTerm {
}
