/* Stand-in for the absent chemistry toolkit (Chemical Terms evaluation): only the members the IJC core module calls; ChemJEP hands the functions on to CDK. */
package chemaxon.jep.context;

import chemaxon.struc.Molecule;

/** The evaluation context of an expression: the molecule it is evaluated on. */
public class MolContext {

    private Molecule molecule;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
