/* Stand-in for the absent chemistry toolkit (chemaxon.formats): only the members the IJC core module calls. */
package chemaxon.formats;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A structure file format: its code, extensions and kind flags. */
public enum MFileFormat {

    MRV("mrv", "XML structure document", MFileFormat.F_MOLECULE, "mrv"),
    MOL("mol", "MDL molfile", MFileFormat.F_MOLECULE, "mol", "mdl"),
    SDF("sdf", "MDL SD file", MFileFormat.F_MOLECULE, "sdf", "sd"),
    RXN("rxn", "MDL reaction file", MFileFormat.F_MOLECULE, "rxn"),
    RDF("rdf", "MDL RD file", MFileFormat.F_MOLECULE, "rdf"),
    SMILES("smiles", "SMILES", MFileFormat.F_MOLECULE, "smiles", "smi"),
    CXSMILES("cxsmiles", "Extended SMILES", MFileFormat.F_MOLECULE, "cxsmiles", "cxsmi"),
    SMARTS("smarts", "SMARTS", MFileFormat.F_MOLECULE, "smarts", "sma"),
    CXSMARTS("cxsmarts", "Extended SMARTS", MFileFormat.F_MOLECULE, "cxsmarts"),
    ABBREVGROUP("abbrevgroup", "Abbreviated group", MFileFormat.F_MOLECULE, "abbrevgroup"),
    CML("cml", "Chemical Markup Language", MFileFormat.F_MOLECULE, "cml"),
    NAME("name", "Chemical name", MFileFormat.F_MOLECULE, "name"),
    SYBYLMOL("mol2", "Tripos Mol2", MFileFormat.F_MOLECULE, "mol2"),
    PDB("pdb", "Protein Data Bank", MFileFormat.F_MOLECULE, "pdb", "ent"),
    XYZ("xyz", "XYZ coordinates", MFileFormat.F_MOLECULE, "xyz"),
    GAUSSIAN_INPUT("gjf", "Gaussian input", MFileFormat.F_MOLECULE, "gjf", "com"),
    GAUSSIAN_INPUTZ("gzmat", "Gaussian Z-matrix input", MFileFormat.F_MOLECULE, "gzmat"),
    INCHI("inchi", "InChI", MFileFormat.F_MOLECULE, "inchi"),
    INCHIKEY("inchikey", "InChIKey", MFileFormat.F_MOLECULE, "inchikey"),
    PEPTIDE("peptide", "Peptide sequence", MFileFormat.F_MOLECULE, "peptide"),
    PDF("pdf", "PDF document", MFileFormat.F_GRAPHICS, "pdf"),
    PNG("png", "PNG image", MFileFormat.F_BINARY | MFileFormat.F_GRAPHICS, "png"),
    JPEG("jpeg", "JPEG image", MFileFormat.F_BINARY | MFileFormat.F_GRAPHICS, "jpeg", "jpg"),
    SVG("svg", "SVG image", MFileFormat.F_GRAPHICS, "svg");

    /** The format is binary. */
    public static final long F_BINARY = 8L;
    /** The format holds molecules. */
    public static final long F_MOLECULE = 32L;
    /** The format is an image or document rendering. */
    public static final long F_GRAPHICS = 256L;

    private final String code;
    private final String description;
    private final long flags;
    private final List<String> extensions;

    MFileFormat(String code, String description, long flags, String... extensions) {
        this.code = code;
        this.description = description;
        this.flags = flags;
        this.extensions = Collections.unmodifiableList(Arrays.asList(extensions));
    }

    public String getName() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public long getFlags() {
        return flags;
    }

    public boolean isFlagSet(long flag) {
        return (flags & flag) == flag;
    }
}
