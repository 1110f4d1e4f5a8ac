/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.*): only the members the IJC core module calls; structures are read and written by CDK. */
package chemaxon.marvin.modules.datatransfer;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Moves molecules to and from the clipboard as text: a molfile out; a molfile, SD record or (CX)SMILES in. */
public final class ClipboardHandler {

    private ClipboardHandler() {
    }

    /** A transferable offering the molecule as molfile text; {@code settings} (the viewer's user settings) may be null. */
    public static Transferable getTransferableFor(Molecule mol, Properties settings) {
        try {
            return new StringSelection(MolExporter.exportToFormat(mol, "mol"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The molecule read from the transferable's text, or null if it holds no text. */
    public static Object getObjectFromTransferable(Transferable transferable) throws IOException {
        if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return null;
        }
        try {
            String text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
            return text == null || text.isBlank() ? null : MolImporter.importMol(text);
        } catch (UnsupportedFlavorException ex) {
            throw new IOException(ex);
        }
    }
}
