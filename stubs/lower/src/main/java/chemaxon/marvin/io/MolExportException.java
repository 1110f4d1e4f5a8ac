/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.io): only the members the IJC core module calls. */
package chemaxon.marvin.io;

import java.io.IOException;

/** A molecule could not be written in the requested format. */
public class MolExportException extends IOException {

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(Throwable cause) {
        super(cause);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
