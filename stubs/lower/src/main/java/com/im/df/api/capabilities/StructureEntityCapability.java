/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;

/** An entity whose rows hold chemical structures. */
public interface StructureEntityCapability extends DFCapability {

    /** The structure table type (1 marks a reaction table). */
    int getJchemTableType();

    DFField getStructureField();
}
