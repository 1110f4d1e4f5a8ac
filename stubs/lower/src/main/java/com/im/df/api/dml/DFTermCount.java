/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFRelationship;
import java.util.List;

/** An operand counting the rows of a (child) entity linked to a root row. */
public interface DFTermCount extends DFTerm {

    /** The relationship directions from the root entity to the counted entity. */
    List<DFRelationship.Direction> getPathFromRoot();
}
