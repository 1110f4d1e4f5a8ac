/* Stand-in for the absent chemistry toolkit (Chemical Terms evaluation): only the members the IJC core module calls. */
package chemaxon.jep;

import chemaxon.nfunk.jep.ParseException;

/** Compiles Chemical Terms expressions (see {@link ChemJEP} for what is understood). */
public class Evaluator {

    /** Compiles {@code expression} for evaluation in contexts of type {@code contextClass}. */
    public ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
        if (expression == null || expression.trim().isEmpty()) {
            throw new ParseException("Empty expression");
        }
        return new ChemJEP(expression);
    }
}
