/* Stand-in for the absent chemistry toolkit (chemaxon.sss.search): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.sss.search;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.isomorphism.matchers.RGroup;
import org.openscience.cdk.isomorphism.matchers.RGroupList;

/**
 * Builds an R-group (Markush) structure from target molecules sharing the query's core: the
 * query is the root, and the distinct ligands the targets have at each R-group atom (see
 * {@link RGroupDecomposition}, first hit per target) become the definitions of that R-group.
 */
public class MarkushGenerator {

    private Molecule query;
    private Molecule[] targets;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTargets(Molecule[] targets) {
        this.targets = targets;
    }

    public RgMolecule generate() throws SearchException {
        RGroupDecomposition decomposition = new RGroupDecomposition();
        decomposition.setQuery(query);
        Map<Integer, Map<String, IAtomContainer>> ligands = new TreeMap<>();
        boolean hit = false;
        for (Molecule target : targets) {
            decomposition.setTarget(target);
            Molecule[] row = decomposition.findLigandTableRow(0);
            hit |= row != null;
            for (int n = 1; row != null && n < row.length; n++) {
                if (row[n] != null) {
                    try {
                        String key = MolExporter.exportToFormat(row[n], "smiles:u");
                        ligands.computeIfAbsent(n, k -> new LinkedHashMap<>()).putIfAbsent(key, row[n].getContainer());
                    } catch (IOException ex) {
                        throw new SearchException(ex.getMessage(), ex);
                    }
                }
            }
        }
        if (!hit) {
            throw new SearchException("None of the molecules contains the core of the query");
        }
        Map<Integer, IRGroupList> definitions = new LinkedHashMap<>();
        for (Map.Entry<Integer, Map<String, IAtomContainer>> e : ligands.entrySet()) {
            RGroupList list = new RGroupList(e.getKey());
            list.setRGroups(new ArrayList<>());
            for (IAtomContainer c : e.getValue().values()) {
                RGroup g = new RGroup();
                g.setGroup(c);
                g.setFirstAttachmentPoint(c.getConnectedAtomsList(RgMolecule.attachmentAtom(c)).get(0));
                list.getRGroups().add(g);
            }
            definitions.put(e.getKey(), list);
        }
        RgMolecule rg = new RgMolecule(query.cloneMolecule().getContainer(), definitions);
        Cleaner.clean(rg, 2, null);
        return rg;
    }
}
