/* Stand-in for the absent chemistry toolkit (chemaxon.formats): reads structure text for the stand-ins; it hands on to CDK. */
package chemaxon.formats;

import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.RGroupQueryReader;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads one structure from text: an R-group query file (read as {@link RgMolecule}), a molfile or
 * the first record of an SD file (with its data fields as properties), or else (CX)SMILES.
 */
public final class MolImporter {

    private MolImporter() {
    }

    /** The structure in {@code text}; blank text gives an empty molecule. */
    public static Molecule importMol(String text) throws IOException {
        if (text == null || text.isBlank()) {
            return new Molecule();
        }
        try {
            Molecule mol;
            if (text.contains("$RGP")) {
                RGroupQuery q = new RGroupQueryReader(new StringReader(text))
                        .read(new RGroupQuery(SilentChemObjectBuilder.getInstance()));
                mol = new RgMolecule(q.getRootStructure(), q.getRGroupDefinitions());
                mol.setInputFormat("mol");
            } else if (text.contains("M  END") || text.contains("M END")) {
                IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
                c = text.contains("V3000") ? new MDLV3000Reader(new StringReader(text)).read(c)
                        : new MDLV2000Reader(new StringReader(text)).read(c);
                mol = new Molecule(c);
                for (Map.Entry<Object, Object> e : c.getProperties().entrySet()) {
                    if (e.getKey() instanceof String && !((String) e.getKey()).startsWith("cdk:")) {
                        mol.getProperties().put((String) e.getKey(), e.getValue());
                    }
                }
                mol.setInputFormat(text.contains("$$$$") ? "sdf" : "mol");
            } else {
                String s = text.trim();
                mol = new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(s));
                mol.setInputFormat(s.contains(" |") ? "cxsmiles" : "smiles");
            }
            return mol;
        } catch (CDKException | RuntimeException ex) {
            throw new IOException("Cannot read structure: " + ex.getMessage(), ex);
        }
    }
}
