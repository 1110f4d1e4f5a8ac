/* Stand-in for the absent chemistry toolkit (chemaxon.standardizer): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.standardizer;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.struc.Molecule;

import java.util.Locale;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Brings molecules into a standard form by the actions its configuration names, in order,
 * separated by "..", ",", ";" or white space: aromatize, dearomatize, removeexplicith,
 * addexplicith, clean (2D). Another action name is an IllegalArgumentException.
 */
public class Standardizer {

    private final String configuration;

    /** @param configuration the standardizer configuration (an action string) */
    public Standardizer(String configuration) {
        this.configuration = configuration;
    }

    public String getConfiguration() {
        return configuration;
    }

    /** Standardizes {@code mol} in place and returns it. */
    public Molecule standardize(Molecule mol) {
        IAtomContainer c = mol.getContainer();
        // Only a plain action string is read in this stub; the library's Standardizer also accepts
        // an XML configuration, which here would be split into unknown action names and rejected
        // with an IllegalArgumentException.
        for (String action : configuration == null ? new String[0] : configuration.trim().split("\\.\\.|[,;\\s]+")) {
            switch (action.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "")) {
                case "":
                    break;
                case "aromatize":
                    mol.aromatize();
                    break;
                case "dearomatize":
                    try {
                        Kekulization.kekulize(c);
                        c.atoms().forEach(a -> a.setIsAromatic(false));
                        c.bonds().forEach(b -> b.setIsAromatic(false));
                    } catch (CDKException ex) {
                        throw new IllegalArgumentException(ex.getMessage(), ex);
                    }
                    break;
                case "removeexplicith":
                    AtomContainerManipulator.suppressHydrogens(c);
                    break;
                case "addexplicith":
                    AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
                    break;
                case "clean":
                case "clean2d":
                    Cleaner.clean(mol, 2, null);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown standardizer action: " + action);
            }
        }
        return mol;
    }
}
