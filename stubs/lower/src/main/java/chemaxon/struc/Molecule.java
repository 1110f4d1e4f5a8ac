/* Stand-in for the absent chemistry toolkit (chemaxon.struc): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.struc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/** A molecule: a CDK atom container with its dimension, input format and properties. */
public class Molecule {

    private IAtomContainer container;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private int dim;
    private String inputFormat;

    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    public Molecule(IAtomContainer container) {
        this.container = container;
        if (!container.isEmpty()) {
            dim = GeometryUtil.has3DCoordinates(container) ? 3 : GeometryUtil.has2DCoordinates(container) ? 2 : 0;
        }
    }

    /** The CDK structure behind this molecule (shared, not a copy). */
    public IAtomContainer getContainer() {
        return container;
    }

    public int getAtomCount() {
        return container.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        return new MolAtom(container.getAtom(i));
    }

    public boolean isEmpty() {
        return container.isEmpty();
    }

    /** True if any atom is a query atom (e.g. an R-group atom). */
    public boolean isQuery() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).isQuery()) {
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

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void clearProperties() {
        properties.clear();
    }

    public Molecule cloneMolecule() {
        try {
            Molecule m = newInstance(container.clone());
            m.properties.putAll(properties);
            m.dim = dim;
            m.inputFormat = inputFormat;
            return m;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    Molecule newInstance(IAtomContainer copy) {
        return new Molecule(copy);
    }

    /** Marks aromatic rings (Daylight model). */
    public void aromatize() {
        aromatize(container);
    }

    static void aromatize(IAtomContainer c) {
        Aromaticity.apply(Aromaticity.Model.Daylight, c);
    }

    /** The molecule with its R-group definitions resolved; a plain molecule has none, so it is returned as is. */
    public Molecule getSimplifiedMolecule() {
        return this;
    }
}
