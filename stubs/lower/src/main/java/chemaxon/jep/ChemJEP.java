/* Stand-in for the absent chemistry toolkit (Chemical Terms evaluation): only the members the IJC core module calls. */
package chemaxon.jep;

import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;

/** A compiled Chemical Terms expression. */
public class ChemJEP {

    private final String expression;

    ChemJEP(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public boolean evaluate_boolean(MolContext context) throws ParseException {
        throw new UnsupportedOperationException("needs the chemistry engine (CDK hand-on)");
    }
}
