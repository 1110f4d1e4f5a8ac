/* Stand-in for the absent chemistry toolkit (chemaxon.struc): only the members the IJC core module calls. */
package chemaxon.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule as a plain container (atoms, properties, dimension, input format). Operations that
 * need real chemistry throw until a chemistry engine is attached.
 */
public class Molecule {

    static final String NEEDS_ENGINE = "needs the chemistry engine (CDK hand-on)";

    private final List<MolAtom> atoms = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private int dim;
    private String inputFormat;

    public Molecule() {
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    /** True if any atom is a query atom (e.g. an R-group atom). */
    public boolean isQuery() {
        for (MolAtom a : atoms) {
            if (a.isQuery()) {
                return true;
            }
        }
        return false;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /** The format the molecule was read from, or null. */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void clearProperties() {
        properties.clear();
    }

    public Molecule cloneMolecule() {
        Molecule m = newInstance();
        copyTo(m);
        return m;
    }

    Molecule newInstance() {
        return new Molecule();
    }

    void copyTo(Molecule m) {
        for (MolAtom a : atoms) {
            m.atoms.add(a.copy());
        }
        m.properties.putAll(properties);
        m.dim = dim;
        m.inputFormat = inputFormat;
    }

    public void aromatize() {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    /** The molecule with its R-group definitions and homology groups resolved. */
    public Molecule getSimplifiedMolecule() {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }
}
