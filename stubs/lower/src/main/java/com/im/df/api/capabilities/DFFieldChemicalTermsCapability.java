/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** A field calculated from the structure by a Chemical Terms expression. */
public interface DFFieldChemicalTermsCapability extends DFCapability {

    String getFormula();
}
