/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

/** An operand counting the rows of a (child) entity. */
public interface DFTermCount extends DFTerm {
}
