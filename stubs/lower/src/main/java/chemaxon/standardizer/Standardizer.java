/* Stand-in for the absent chemistry toolkit (chemaxon.standardizer): only the members the IJC core module calls. */
package chemaxon.standardizer;

import chemaxon.struc.Molecule;

/** Brings molecules into a standard form according to a configuration. */
public class Standardizer {

    private final String configuration;

    /** @param configuration the standardizer configuration (XML or action string) */
    public Standardizer(String configuration) {
        this.configuration = configuration;
    }

    public String getConfiguration() {
        return configuration;
    }

    /** Standardizes {@code mol} in place and returns it. */
    public Molecule standardize(Molecule mol) {
        throw new UnsupportedOperationException("needs the chemistry engine (CDK hand-on)");
    }
}
