/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.*): only the members the IJC core module calls. */
package chemaxon.marvin.modules.datatransfer;

import chemaxon.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.Properties;

/** Moves molecules to and from the clipboard in the structure formats it offers. */
public final class ClipboardHandler {

    private static final String NEEDS_ENGINE = "needs the chemistry engine (CDK hand-on)";

    private ClipboardHandler() {
    }

    /** A transferable offering the molecule; {@code settings} are the viewer's user settings, may be null. */
    public static Transferable getTransferableFor(Molecule mol, Properties settings) {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }

    /** The molecule read from the transferable, or null if it holds none. */
    public static Object getObjectFromTransferable(Transferable transferable) throws IOException {
        throw new UnsupportedOperationException(NEEDS_ENGINE);
    }
}
