/* Stand-in for the absent chemistry toolkit (chemaxon.formats): only the members the IJC core module calls; it hands on to CDK. */
package chemaxon.formats;

import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.RGroupQueryWriter;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Writes molecules in a format given as "format" or "format:options": SMILES (option "u":
 * canonical), CXSMILES, molfile, SD file, and the native format "mrv" written as molfile. An
 * R-group structure is written as an R-group query file in the molfile formats. A stream gets
 * one SMILES per line, or one SD record per molecule in the molfile formats.
 */
public class MolExporter {

    /**
     * Only these five formats can be written. The real exporter also writes formats such as InChI
     * and images, which fail here with MolExportException. It writes "mrv" as Marvin XML, not as
     * the molfile that the default branch of export gives.
     */
    private static final List<MFileFormat> WRITTEN = Arrays.asList(
            MFileFormat.SMILES, MFileFormat.CXSMILES, MFileFormat.MOL, MFileFormat.SDF, MFileFormat.MRV);

    private final OutputStream out;
    private final MFileFormat format;
    private final String options;

    public MolExporter(OutputStream out, String formatString) throws MolExportException, IOException {
        String[] fo = MFileFormatUtil.splitFormatAndOptions(formatString);
        MFileFormat[] found = MFileFormatUtil.findFormats(fo[0], 0, 0);
        if (found.length == 0) {
            throw new MolExportException("Unknown output format: " + formatString);
        }
        if (!WRITTEN.contains(found[0])) {
            throw new MolExportException("Output format not available: " + found[0].getName());
        }
        this.out = out;
        this.format = found[0];
        this.options = fo[1];
    }

    public boolean write(Molecule mol) throws MolExportException, IOException {
        String text = export(mol, format, options);
        if (format == MFileFormat.SMILES || format == MFileFormat.CXSMILES) {
            text += "\n";
        } else if (format != MFileFormat.SDF) {
            text += "$$$$\n";
        }
        out.write(text.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    public void close() throws MolExportException, IOException {
        out.close();
    }

    /** Returns the molecule as text in the given format. */
    public static String exportToFormat(Molecule mol, String formatString) throws IOException {
        MolExporter e = new MolExporter(OutputStream.nullOutputStream(), formatString);
        return export(mol, e.format, e.options);
    }

    private static String export(Molecule mol, MFileFormat format, String options) throws MolExportException {
        try {
            switch (format) {
                case SMILES:
                    boolean unique = Arrays.asList(options.split(",")).contains("u");
                    return new SmilesGenerator(unique ? SmiFlavor.Unique : SmiFlavor.Isomeric).create(mol.getContainer());
                case CXSMILES:
                    return new SmilesGenerator(SmiFlavor.CxSmiles).create(mol.getContainer());
                default:
                    StringWriter w = new StringWriter();
                    if (mol instanceof RgMolecule && !((RgMolecule) mol).getDefinitions().isEmpty()) {
                        RGroupQuery q = new RGroupQuery(SilentChemObjectBuilder.getInstance());
                        q.setRootStructure(mol.getContainer());
                        q.setRGroupDefinitions(((RgMolecule) mol).getDefinitions());
                        try (RGroupQueryWriter rw = new RGroupQueryWriter(w)) {
                            rw.write(q);
                        }
                    } else {
                        try (MDLV2000Writer mw = new MDLV2000Writer(w)) {
                            mw.write(mol.getContainer());
                        }
                    }
                    if (format == MFileFormat.SDF) {
                        for (Map.Entry<String, Object> p : mol.getProperties().entrySet()) {
                            w.write("> <" + p.getKey() + ">\n" + p.getValue() + "\n\n");
                        }
                        w.write("$$$$\n");
                    }
                    return w.toString();
            }
        } catch (CDKException | IOException | RuntimeException ex) {
            throw new MolExportException("Cannot write " + format.getName() + ": " + ex.getMessage(), ex);
        }
    }
}
