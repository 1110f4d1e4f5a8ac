/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.*): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.math.BigInteger;
import java.util.Random;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;

/**
 * Enumerates the structures of an R-group (Markush) structure: every combination of R-group
 * definitions in order, or random combinations (drawn independently, so they may repeat). A
 * molecule without R-group definitions stands for itself alone. The licence environment,
 * colouring, alignment and homology settings are accepted and not applied.
 */
public class MarkushEnumerationPlugin {

    /** Filter: drop structures with valence errors. */
    public static final int FILTER_VALENCE = 1;

    private final Random random = new Random();
    private Molecule molecule;
    private boolean randomEnumeration;
    private int maxStructureCount = Integer.MAX_VALUE;
    private int filter;
    private int[] counts;
    private int[] next;
    private long produced;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public void setRandomEnumeration() {
        this.randomEnumeration = true;
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
    }

    public void setMaxStructureCount(int maxStructureCount) {
        this.maxStructureCount = maxStructureCount;
    }

    public void setColoring(int coloring) {
    }

    public void setAlignScaffold(boolean alignScaffold) {
    }

    public void setEnumerateHomology(boolean enumerateHomology) {
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public boolean run() throws PluginException {
        if (molecule == null || molecule.isEmpty()) {
            throw new PluginException("No molecule to enumerate");
        }
        counts = molecule instanceof RgMolecule ? ((RgMolecule) molecule).getChoiceCounts() : new int[0];
        next = new int[counts.length];
        produced = 0;
        return true;
    }

    /** The library size as text (it may exceed a long). */
    public String getLibrarySizeString() {
        return librarySize().toString();
    }

    /** The number of structures to enumerate, or -1 if it exceeds a long. */
    public long getStructureCount() {
        BigInteger size = librarySize();
        return size.bitLength() < 64 ? size.longValue() : -1;
    }

    private BigInteger librarySize() {
        return molecule instanceof RgMolecule ? ((RgMolecule) molecule).getLibrarySize() : BigInteger.ONE;
    }

    public boolean hasMoreStructures() {
        return next != null && produced < maxStructureCount
                && (randomEnumeration || BigInteger.valueOf(produced).compareTo(librarySize()) < 0);
    }

    /** The next structure; structures failing the filter are skipped; null when there are no more. */
    public Molecule getNextStructure() throws PluginException {
        while (hasMoreStructures()) {
            int[] choice = next.clone();
            if (randomEnumeration) {
                for (int i = 0; i < choice.length; i++) {
                    choice[i] = random.nextInt(counts[i]);
                }
            } else {
                for (int i = next.length - 1; i >= 0 && ++next[i] == counts[i]; i--) {
                    next[i] = 0;
                }
            }
            produced++;
            Molecule m = molecule instanceof RgMolecule ? ((RgMolecule) molecule).buildProduct(choice) : molecule.cloneMolecule();
            if (filter != FILTER_VALENCE || valenceOk(m)) {
                return m;
            }
        }
        return null;
    }

    /** Highest usual valence of common uncharged elements by atomic number (0: not checked). */
    private static final int[] MAX_VALENCE = {0, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7};

    private static boolean valenceOk(Molecule m) {
        for (IAtom a : m.getContainer().atoms()) {
            Integer z = a.getAtomicNumber();
            if (z == null || z >= MAX_VALENCE.length || MAX_VALENCE[z] == 0
                    || (a.getFormalCharge() != null && a.getFormalCharge() != 0)) {
                continue;
            }
            int v = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
            for (IBond b : m.getContainer().getConnectedBondsList(a)) {
                v += b.getOrder().numeric();
            }
            if (v > MAX_VALENCE[z]) {
                return false;
            }
        }
        return true;
    }
}
