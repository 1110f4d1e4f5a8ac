/* Stand-in for the absent chemistry toolkit (Chemical Terms evaluation): only the members the IJC core module calls. */
package chemaxon.jep;

import chemaxon.nfunk.jep.ParseException;

/** Compiles Chemical Terms expressions. */
public class Evaluator {

    /** Compiles {@code expression} for evaluation in contexts of type {@code contextClass}. */
    public ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
        if (expression == null || expression.trim().isEmpty()) {
            throw new ParseException("Empty expression");
        }
        throw new UnsupportedOperationException("needs the chemistry engine (CDK hand-on)");
    }
}
