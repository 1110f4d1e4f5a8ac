/* Stand-in for the absent configuration builder (com.chemaxon.alchemist.configbuilder): only the members the IJC core module calls. */
package com.chemaxon.alchemist.configbuilder;

/** One step of a built configuration (e.g. one standardizer action). */
public interface Item {

    /** Whether the step is switched on. */
    boolean isEnabled();
}
