/* Stand-in for the absent chemistry toolkit (chemaxon.sss.search): only the members the IJC core module calls. */
package chemaxon.sss.search;

/** A structure search failed. */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
