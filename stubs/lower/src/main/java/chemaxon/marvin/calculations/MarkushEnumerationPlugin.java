/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.*): only the members the IJC core module calls. */
package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

/**
 * Enumerates the structures of an R-group (Markush) structure and computes its library size.
 * Settings are kept; running needs the chemistry engine.
 */
public class MarkushEnumerationPlugin {

    /** Filter: drop structures with valence errors. */
    public static final int FILTER_VALENCE = 1;

    private static final String NEEDS_ENGINE = "needs the chemistry engine (CDK hand-on)";

    private Molecule molecule;
    private boolean randomEnumeration;
    private String licenseEnvironment;
    private int maxStructureCount = Integer.MAX_VALUE;
    private int coloring;
    private boolean alignScaffold;
    private boolean enumerateHomology;
    private int filter;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public void setRandomEnumeration() {
        this.randomEnumeration = true;
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    public void setMaxStructureCount(int maxStructureCount) {
        this.maxStructureCount = maxStructureCount;
    }

    public void setColoring(int coloring) {
        this.coloring = coloring;
    }

    public void setAlignScaffold(boolean alignScaffold) {
        this.alignScaffold = alignScaffold;
    }

    public void setEnumerateHomology(boolean enumerateHomology) {
        this.enumerateHomology = enumerateHomology;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public boolean run() throws PluginException {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    /** The library size as text (it may exceed a long). */
    public String getLibrarySizeString() {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    /** The number of structures to enumerate, or -1 if unknown. */
    public long getStructureCount() {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    public boolean hasMoreStructures() {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    public Molecule getNextStructure() throws PluginException {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }
}
