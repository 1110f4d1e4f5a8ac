/* Stand-in for the absent chemistry toolkit (chemaxon.marvin.*): only the members the IJC core module calls. */
package chemaxon.marvin.plugin;

/** A calculation plugin failed. */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
