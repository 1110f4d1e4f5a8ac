/* Stand-in for the absent chemistry toolkit (chemaxon.sss.search): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.sss.search;

import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Splits target molecules into the core (the query without its R-group atoms, matched as a
 * substructure) and the ligands at the query's R-group atoms: ligand N is the part of the target
 * joined to the core atom that carries RN in the query, with an attachment point ("*"), or a
 * hydrogen when nothing is joined there. Table columns are the R-group numbers (aligned).
 */
public class RGroupDecomposition {

    private boolean align;
    private Molecule query;
    private Molecule target;

    public void setAlign(boolean align) {
        this.align = align;
    }

    public boolean isAlign() {
        return align;
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /** Header row of the ligand table: element 0 the core (query), element N the R-group atom RN. */
    public Molecule[] getLigandTableHeader(int option1, int option2) {
        // Both options are ignored in this stub, so the header is always the query followed by
        // bare R1 to Rmax pseudo atoms; in JChem the two arguments choose the table type and how
        // attachments are shown.
        Molecule[] header = new Molecule[maxRgroup() + 1];
        header[0] = query.cloneMolecule();
        for (int n = 1; n < header.length; n++) {
            IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
            c.addAtom(c.getBuilder().newInstance(IPseudoAtom.class, "R" + n));
            header[n] = new Molecule(c);
        }
        return header;
    }

    /** One row per hit: element 0 the structure, element N the ligand at R-group N; null if no hit. */
    public Molecule[][] findLigandTable(int option1, int option2) throws SearchException {
        // Both options are ignored in this stub: element 0 is always the whole target, and every
        // ligand always carries a "*" attachment point, whereas in JChem the arguments choose the
        // table type and the attachment style.
        List<Molecule[]> rows = decompose(true);
        return rows.isEmpty() ? null : rows.toArray(new Molecule[0][]);
    }

    /** The row of the first hit, or null if no hit. */
    public Molecule[] findLigandTableRow(int option) throws SearchException {
        // The option, which chooses the attachment style in JChem, is ignored in this stub;
        // ligands always get a "*" attachment point.
        List<Molecule[]> rows = decompose(false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private int maxRgroup() {
        int max = 0;
        for (IAtom a : query.getContainer().atoms()) {
            max = Math.max(max, MolAtom.rgroupOf(a));
        }
        return max;
    }

    /**
     * The rows of the hits: of the hits on the same target atoms (symmetric ones), the one with
     * the most ligands other than hydrogen; without {@code all}, only the best row of all.
     */
    private List<Molecule[]> decompose(boolean all) throws SearchException {
        if (query == null || target == null) {
            throw new SearchException("Query or target not set");
        }
        Map<Set<IAtom>, Molecule[]> best = new LinkedHashMap<>();
        Map<Set<IAtom>, Integer> scores = new HashMap<>();
        try {
            SubstructureMatcher matcher = new SubstructureMatcher(query);
            IAtomContainer t = target.getContainer().clone();
            for (int[] hit : matcher.findAll(t)) {
                Set<IAtom> mapped = new HashSet<>();
                for (int i : hit) {
                    mapped.add(t.getAtom(i));
                }
                Set<IAtom> key = new HashSet<>(mapped);
                Molecule[] row = new Molecule[maxRgroup() + 1];
                row[0] = target;
                int score = 0;
                for (IAtom qa : query.getContainer().atoms()) {
                    int n = MolAtom.rgroupOf(qa);
                    List<IAtom> qn = query.getContainer().getConnectedAtomsList(qa);
                    int ci = n < 1 || qn.isEmpty() ? -1 : matcher.coreIndex(qn.get(0));
                    if (ci >= 0) {
                        IAtom from = t.getAtom(hit[ci]);
                        IAtom start = null;
                        for (IAtom nb : t.getConnectedAtomsList(from)) {
                            if (start == null && !mapped.contains(nb)) {
                                start = nb;
                            }
                        }
                        score += start == null ? 0 : 1;
                        row[n] = ligand(t, from, start, mapped);
                    }
                }
                if (!scores.containsKey(key) || scores.get(key) < score) {
                    best.put(key, row);
                    scores.put(key, score);
                }
            }
        } catch (CloneNotSupportedException | RuntimeException ex) {
            throw new SearchException("R-group decomposition failed: " + ex.getMessage(), ex);
        }
        List<Molecule[]> rows = new ArrayList<>(best.values());
        if (!all && !rows.isEmpty()) {
            Set<IAtom> top = null;
            for (Set<IAtom> k : best.keySet()) {
                top = top == null || scores.get(k) > scores.get(top) ? k : top;
            }
            return Collections.singletonList(best.get(top));
        }
        return rows;
    }

    /** The part of {@code t} reached from {@code start} without crossing {@code used} atoms, with an attachment point at {@code start}. */
    private static Molecule ligand(IAtomContainer t, IAtom from, IAtom start, Set<IAtom> used) throws CloneNotSupportedException {
        IAtomContainer lig = SilentChemObjectBuilder.getInstance().newAtomContainer();
        IPseudoAtom ap = lig.getBuilder().newInstance(IPseudoAtom.class, "*");
        ap.setAttachPointNum(1);
        ap.setImplicitHydrogenCount(0);
        lig.addAtom(ap);
        if (start == null) {
            IAtom h = lig.getBuilder().newInstance(IAtom.class, "H");
            h.setImplicitHydrogenCount(0);
            lig.addAtom(h);
            lig.addBond(0, 1, IBond.Order.SINGLE);
            return new Molecule(lig);
        }
        Map<IAtom, Integer> index = new HashMap<>();
        Deque<IAtom> todo = new ArrayDeque<>();
        todo.add(start);
        used.add(start);
        while (!todo.isEmpty()) {
            IAtom a = todo.poll();
            index.put(a, lig.getAtomCount());
            lig.addAtom(a.clone());
            for (IAtom nb : t.getConnectedAtomsList(a)) {
                if (used.add(nb)) {
                    todo.add(nb);
                }
            }
        }
        for (IBond b : t.bonds()) {
            Integer i = index.get(b.getBegin());
            Integer j = index.get(b.getEnd());
            if (i != null && j != null) {
                lig.addBond(i, j, b.getOrder());
                lig.getBond(lig.getAtom(i), lig.getAtom(j)).setIsAromatic(b.isAromatic());
            }
        }
        lig.addBond(0, index.get(start), t.getBond(from, start).getOrder());
        return new Molecule(lig);
    }
}
