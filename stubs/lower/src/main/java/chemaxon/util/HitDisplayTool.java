/* Stand-in for the absent chemistry toolkit (chemaxon.util): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.util;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.marvin.calculations.MarkushEnumerationPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.sss.search.MolSearchOptions;
import chemaxon.sss.search.SearchException;
import chemaxon.sss.search.SubstructureMatcher;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * Searches a query in a target and returns the hits one by one: the structures of the target
 * (every R-group combination of an R-group structure) that contain the query's core as a
 * substructure, whatever the search type. Hit atoms and bonds get the property {@link #HIT} when
 * colouring is on; hits are laid out in 2D, aligned to the query when alignment is on and the
 * query has 2D coordinates.
 */
public class HitDisplayTool {

    /** Property of the atoms and bonds of a hit (value Boolean.TRUE). */
    public static final String HIT = "hitDisplayTool.hit";

    private final HitColoringAndAlignmentOptions displayOptions;
    private final Molecule query;
    private final Standardizer standardizer;
    private Molecule target;
    private MarkushEnumerationPlugin structures;
    private SubstructureMatcher matcher;

    public HitDisplayTool(HitColoringAndAlignmentOptions displayOptions, MolSearchOptions searchOptions,
            Molecule query, Standardizer standardizer) {
        // The searchOptions argument is ignored in this stub, so every search is a substructure
        // search of the query's core whatever options are passed, whereas the library's
        // HitDisplayTool searches with the given options.
        this.displayOptions = displayOptions;
        this.query = query;
        this.standardizer = standardizer;
    }

    public void setTarget(Molecule target) {
        this.target = target;
        this.structures = null;
    }

    /** The next hit, or null when there are no more. */
    public Molecule getNextHit() throws SearchException {
        try {
            if (structures == null) {
                matcher = new SubstructureMatcher(query);
                structures = new MarkushEnumerationPlugin();
                structures.setMolecule(target);
                structures.run();
            }
            for (Molecule m = structures.getNextStructure(); m != null; m = structures.getNextStructure()) {
                if (standardizer != null) {
                    standardizer.standardize(m);
                }
                List<int[]> hits = matcher.findAll(m.getContainer());
                if (!hits.isEmpty()) {
                    show(m, hits.get(0));
                    return m;
                }
            }
            return null;
        } catch (PluginException | CDKException | RuntimeException ex) {
            throw new SearchException(ex.getMessage(), ex);
        }
    }

    private void show(Molecule m, int[] hit) throws CDKException {
        IAtomContainer c = m.getContainer();
        if (displayOptions.isColoringEnabled()) {
            for (int i : hit) {
                c.getAtom(i).setProperty(HIT, Boolean.TRUE);
            }
            for (IBond b : matcher.getCore().bonds()) {
                IBond tb = c.getBond(c.getAtom(hit[b.getBegin().getIndex()]), c.getAtom(hit[b.getEnd().getIndex()]));
                if (tb != null) {
                    tb.setProperty(HIT, Boolean.TRUE);
                }
            }
        }
        if (displayOptions.getAlignmentMode() != HitColoringAndAlignmentOptions.ALIGNMENT_OFF && query.getDim() == 2
                && !matcher.getCore().isEmpty()) {
            new StructureDiagramGenerator().generateAlignedCoordinates(c, matcher.getCore(), matcher.getPattern());
            m.setDim(2);
        } else {
            Cleaner.clean(m, 2, null);
        }
    }
}
