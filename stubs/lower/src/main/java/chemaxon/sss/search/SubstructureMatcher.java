/* Stand-in for the absent chemistry toolkit (chemaxon.sss.search): substructure matching for the stand-ins; it hands on to CDK. */
package chemaxon.sss.search;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;

/**
 * The core of a query (the query without its R-group and other pseudo atoms) matched in targets
 * by element, aromaticity and (aliphatic) bond order. Targets are aromatized in place.
 */
public final class SubstructureMatcher {

    private final IAtomContainer query;
    private final IAtomContainer core;
    private final int[] coreToQuery;
    private final Pattern pattern;

    public SubstructureMatcher(Molecule query) {
        try {
            this.query = query.getContainer();
            core = this.query.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        Aromaticity.apply(Aromaticity.Model.Daylight, core);
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < this.query.getAtomCount(); i++) {
            if (!(this.query.getAtom(i) instanceof IPseudoAtom)) {
                kept.add(i);
            }
        }
        for (int i = core.getAtomCount() - 1; i >= 0; i--) {
            if (core.getAtom(i) instanceof IPseudoAtom) {
                core.removeAtom(core.getAtom(i));
            }
        }
        coreToQuery = kept.stream().mapToInt(Integer::intValue).toArray();
        pattern = Pattern.findSubstructure(QueryAtomContainer.create(core,
                Expr.Type.ELEMENT, Expr.Type.IS_AROMATIC, Expr.Type.ALIPHATIC_ORDER));
    }

    /** The query atom of core atom {@code i}. */
    public IAtom queryAtom(int i) {
        return query.getAtom(coreToQuery[i]);
    }

    /** The core atom index of a query atom, or -1 for a pseudo atom. */
    public int coreIndex(IAtom queryAtom) {
        int q = query.indexOf(queryAtom);
        for (int i = 0; i < coreToQuery.length; i++) {
            if (coreToQuery[i] == q) {
                return i;
            }
        }
        return -1;
    }

    public IAtomContainer getCore() {
        return core;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /** Every hit (as target atom indices per core atom), symmetric ones included; an empty core hits once with no atoms. */
    public List<int[]> findAll(IAtomContainer target) {
        Aromaticity.apply(Aromaticity.Model.Daylight, target);
        List<int[]> hits = new ArrayList<>();
        if (core.isEmpty()) {
            hits.add(new int[0]);
            return hits;
        }
        for (int[] m : pattern.matchAll(target)) {
            hits.add(m.clone());
        }
        return hits;
    }
}
