/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl;

import com.im.df.api.dml.DFTermExpression;

public interface DFQuery extends DFUserItem {

    DFDataTree getDataTree();

    DFTermExpression getExpression();
}
