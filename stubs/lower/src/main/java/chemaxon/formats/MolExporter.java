/* Stand-in for the absent chemistry toolkit (chemaxon.formats): only the members the IJC core module calls. */
package chemaxon.formats;

import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes molecules to a stream in a format given as "format" or "format:options". The format is
 * checked when the exporter is made; writing molecules needs the chemistry engine.
 */
public class MolExporter {

    private static final String NEEDS_ENGINE = "needs the chemistry engine (CDK hand-on)";

    private final OutputStream out;
    private final MFileFormat format;
    private final String options;

    public MolExporter(OutputStream out, String formatString) throws MolExportException, IOException {
        String[] fo = MFileFormatUtil.splitFormatAndOptions(formatString);
        MFileFormat[] found = MFileFormatUtil.findFormats(fo[0], 0, 0);
        if (found.length == 0) {
            throw new MolExportException("Unknown output format: " + formatString);
        }
        this.out = out;
        this.format = found[0];
        this.options = fo[1];
    }

    public MFileFormat getFormat() {
        return format;
    }

    public String getOptions() {
        return options;
    }

    public boolean write(Molecule mol) throws MolExportException, IOException {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    public void close() throws MolExportException, IOException {
        out.close();
    }

    /** Returns the molecule as text in the given format. */
    public static String exportToFormat(Molecule mol, String formatString) throws IOException {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }
}
