/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import chemaxon.standardizer.Standardizer;

/** A structure entity stored in a structure table, with the table's settings. */
public interface JChemEntityCapability extends StructureEntityCapability {

    boolean isAbsoluteStereo();

    boolean isDuplicateFiltering();

    boolean isTautomerDuplicateChecking();

    boolean isEmptyStructuresAllowed();

    int getNumberOfEdges();

    int getNumberOfInts();

    int getNumberOfOnes();

    /** The standardizer configuration of the table. */
    String getStandardizerConfig();

    /** The standardizer built from the table's configuration. */
    Standardizer getStandardizer();
}
