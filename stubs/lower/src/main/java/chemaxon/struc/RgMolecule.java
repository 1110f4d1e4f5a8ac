/* Stand-in for the absent chemistry toolkit (chemaxon.struc): only the members the IJC core module calls. */
package chemaxon.struc;

/** A molecule with R-group definitions (a Markush structure). */
public class RgMolecule extends Molecule {

    public RgMolecule() {
    }

    @Override
    Molecule newInstance() {
        return new RgMolecule();
    }
}
