/* Stand-in for the absent chemistry toolkit (chemaxon.enumeration.supergraph): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.enumeration.supergraph;

import chemaxon.struc.Molecule;

/** Aromatizes R-group (Markush) structures, including their R-group definitions. */
public class MarkushAromata {

    public void aromatize(Molecule mol) {
        mol.aromatize();
    }
}
