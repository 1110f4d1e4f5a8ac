/* Stand-in for the absent chemistry toolkit (chemaxon.struc): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.struc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.isomorphism.matchers.RGroup;
import org.openscience.cdk.isomorphism.matchers.RGroupList;

/**
 * A molecule with R-group definitions (a Markush structure): the root structure holds R-group
 * atoms (pseudo atoms "R1", "R2"...), and each R-group number has a list of definitions
 * (fragments with their attachment atoms), as in CDK's RGroupQuery.
 */
public class RgMolecule extends Molecule {

    private final Map<Integer, IRGroupList> definitions = new LinkedHashMap<>();

    public RgMolecule() {
    }

    public RgMolecule(IAtomContainer root, Map<Integer, IRGroupList> definitions) {
        super(root);
        this.definitions.putAll(definitions);
    }

    /** The R-group definitions by R-group number. */
    public Map<Integer, IRGroupList> getDefinitions() {
        return definitions;
    }

    @Override
    Molecule newInstance(IAtomContainer copy) {
        RgMolecule m = new RgMolecule(copy, new LinkedHashMap<>());
        try {
            for (Map.Entry<Integer, IRGroupList> e : definitions.entrySet()) {
                RGroupList list = new RGroupList(e.getKey());
                list.setRGroups(new ArrayList<>());
                for (IRGroup g : e.getValue().getRGroups()) {
                    IAtomContainer c = g.getGroup().clone();
                    RGroup r = new RGroup();
                    r.setGroup(c);
                    if (g.getFirstAttachmentPoint() != null) {
                        r.setFirstAttachmentPoint(c.getAtom(g.getGroup().indexOf(g.getFirstAttachmentPoint())));
                    }
                    list.getRGroups().add(r);
                }
                m.definitions.put(e.getKey(), list);
            }
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        return m;
    }

    @Override
    public void aromatize() {
        super.aromatize();
        for (IRGroupList list : definitions.values()) {
            for (IRGroup g : list.getRGroups()) {
                aromatize(g.getGroup());
            }
        }
    }

    /** The R-group atoms of the root that have definitions, in atom order. */
    public List<IAtom> getVariableAtoms() {
        List<IAtom> atoms = new ArrayList<>();
        for (IAtom a : getContainer().atoms()) {
            IRGroupList list = definitions.get(MolAtom.rgroupOf(a));
            if (list != null && !list.getRGroups().isEmpty()) {
                atoms.add(a);
            }
        }
        return atoms;
    }

    /** The number of definitions to choose from at each variable atom. */
    public int[] getChoiceCounts() {
        List<IAtom> atoms = getVariableAtoms();
        int[] counts = new int[atoms.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = definitions.get(MolAtom.rgroupOf(atoms.get(i))).getRGroups().size();
        }
        return counts;
    }

    /** The number of structures the R-group structure stands for. */
    public BigInteger getLibrarySize() {
        BigInteger size = BigInteger.ONE;
        for (int c : getChoiceCounts()) {
            size = size.multiply(BigInteger.valueOf(c));
        }
        return size;
    }

    /** The structure with definition {@code choice[i]} put in place of variable atom i. */
    public Molecule buildProduct(int[] choice) {
        List<IAtom> rAtoms = getVariableAtoms();
        IAtomContainer product;
        try {
            product = getContainer().clone();
            List<IAtom> copies = new ArrayList<>();
            for (IAtom a : rAtoms) {
                copies.add(product.getAtom(getContainer().indexOf(a)));
            }
            for (int i = 0; i < rAtoms.size(); i++) {
                IAtom r = copies.get(i);
                IRGroup def = definitions.get(MolAtom.rgroupOf(r)).getRGroups().get(choice[i]);
                IAtomContainer frag = def.getGroup().clone();
                IAtom ap = attachmentAtom(frag);
                IAtom attach = ap != null ? frag.getConnectedAtomsList(ap).get(0)
                        : frag.getAtom(def.getFirstAttachmentPoint() == null ? 0
                                : def.getGroup().indexOf(def.getFirstAttachmentPoint()));
                if (ap != null) {
                    frag.removeAtom(ap);
                }
                product.add(frag);
                for (IBond b : new ArrayList<>(product.getConnectedBondsList(r))) {
                    product.addBond(product.indexOf(b.getOther(r)), product.indexOf(attach), b.getOrder());
                    Integer h = attach.getImplicitHydrogenCount();
                    if (ap == null && h != null) {
                        attach.setImplicitHydrogenCount(Math.max(0, h - b.getOrder().numeric()));
                    }
                }
                product.removeAtom(r);
            }
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        Molecule m = new Molecule(product);
        m.setDim(0);
        return m;
    }

    /** The attachment point atom of a definition (a pseudo atom with an attachment number bonded to one atom), or null. */
    public static IAtom attachmentAtom(IAtomContainer fragment) {
        for (IAtom a : fragment.atoms()) {
            if (a instanceof IPseudoAtom && ((IPseudoAtom) a).getAttachPointNum() > 0 && fragment.getConnectedBondsCount(a) == 1) {
                return a;
            }
        }
        return null;
    }
}
