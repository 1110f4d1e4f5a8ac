/* Stand-in for the absent chemistry toolkit (Chemical Terms evaluation): only the members the IJC core module calls. */
package chemaxon.nfunk.jep;

/** An expression could not be parsed or evaluated. */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
