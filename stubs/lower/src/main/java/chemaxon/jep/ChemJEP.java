/* Stand-in for the absent chemistry toolkit (Chemical Terms evaluation): only the members the IJC core module calls; the functions hand on to CDK. */
package chemaxon.jep;

import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * A compiled Chemical Terms expression. Understood: the functions mass() (average molecular
 * mass), atomCount() (all atoms, implicit hydrogens included) and formula() (Hill formula),
 * numbers, quoted strings, + - * /, comparisons (&lt; &lt;= &gt; &gt;= == = !=), !, &amp;&amp; / and, || / or, brackets.
 */
public class ChemJEP {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|\"[^\"]*\"|'[^']*'|[A-Za-z_]\\w*|<=|>=|==|!=|&&|\\|\\||[<>=!()+\\-*/])");

    private final String expression;
    private final List<String> tokens = new ArrayList<>();
    private final Function<Molecule, Object> compiled;
    private int pos;

    ChemJEP(String expression) throws ParseException {
        this.expression = expression;
        Matcher m = TOKEN.matcher(expression);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, expression.length());
        }
        if (!expression.substring(end).isBlank()) {
            throw new ParseException("Cannot read the expression at: " + expression.substring(end).trim());
        }
        compiled = or();
        if (pos < tokens.size()) {
            throw new ParseException("Unexpected: " + tokens.get(pos));
        }
    }

    public String getExpression() {
        return expression;
    }

    /** The value of the expression for the context's molecule: a Double, String or Boolean. */
    public Object evaluate(MolContext context) throws ParseException {
        try {
            return compiled.apply(context.getMolecule());
        } catch (RuntimeException ex) {
            throw new ParseException(context.getMolecule() == null ? "No structure to evaluate " + expression + " on"
                    : String.valueOf(ex.getMessage()), ex);
        }
    }

    public boolean evaluate_boolean(MolContext context) throws ParseException {
        Object v = evaluate(context);
        if (!(v instanceof Boolean)) {
            throw new ParseException("Not a condition: " + expression);
        }
        return (Boolean) v;
    }

    private boolean accept(String... alternatives) {
        for (String a : alternatives) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(a)) {
                pos++;
                return true;
            }
        }
        return false;
    }

    private Function<Molecule, Object> or() throws ParseException {
        Function<Molecule, Object> left = and();
        while (accept("||", "or")) {
            Function<Molecule, Object> l = left;
            Function<Molecule, Object> r = and();
            left = mol -> (Boolean) l.apply(mol) || (Boolean) r.apply(mol);
        }
        return left;
    }

    private Function<Molecule, Object> and() throws ParseException {
        Function<Molecule, Object> left = comparison();
        while (accept("&&", "and")) {
            Function<Molecule, Object> l = left;
            Function<Molecule, Object> r = comparison();
            left = mol -> (Boolean) l.apply(mol) && (Boolean) r.apply(mol);
        }
        return left;
    }

    private Function<Molecule, Object> comparison() throws ParseException {
        Function<Molecule, Object> l = arithmetic(false);
        String op = pos < tokens.size() ? tokens.get(pos) : "";
        if (!accept("<", "<=", ">", ">=", "==", "=", "!=")) {
            return l;
        }
        Function<Molecule, Object> r = arithmetic(false);
        return mol -> {
            Object a = l.apply(mol);
            Object b = r.apply(mol);
            int c = a instanceof Number && b instanceof Number
                    ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : String.valueOf(a).compareTo(String.valueOf(b));
            switch (op) {
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "!=": return c != 0;
                default: return c == 0;
            }
        };
    }

    /** Sums (or, with {@code product}, products) of operands, left to right. */
    private Function<Molecule, Object> arithmetic(boolean product) throws ParseException {
        Function<Molecule, Object> left = product ? operand() : arithmetic(true);
        String op = pos < tokens.size() ? tokens.get(pos) : "";
        while (product ? accept("*", "/") : accept("+", "-")) {
            Function<Molecule, Object> l = left;
            Function<Molecule, Object> r = product ? operand() : arithmetic(true);
            String o = op;
            left = mol -> {
                double a = ((Number) l.apply(mol)).doubleValue();
                double b = ((Number) r.apply(mol)).doubleValue();
                return o.equals("+") ? a + b : o.equals("-") ? a - b : o.equals("*") ? a * b : a / b;
            };
            op = pos < tokens.size() ? tokens.get(pos) : "";
        }
        return left;
    }

    private Function<Molecule, Object> operand() throws ParseException {
        if (pos >= tokens.size()) {
            throw new ParseException("Incomplete expression: " + expression);
        }
        String t = tokens.get(pos++);
        if (t.equals("-")) {
            Function<Molecule, Object> f = operand();
            return mol -> -((Number) f.apply(mol)).doubleValue();
        } else if (t.equals("!")) {
            Function<Molecule, Object> f = operand();
            return mol -> !(Boolean) f.apply(mol);
        } else if (t.equals("(")) {
            Function<Molecule, Object> f = or();
            if (!accept(")")) {
                throw new ParseException("Missing ')' in: " + expression);
            }
            return f;
        } else if (Character.isDigit(t.charAt(0))) {
            Double d = Double.valueOf(t);
            return mol -> d;
        } else if (t.startsWith("\"") || t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1);
            return mol -> s;
        } else if (!accept("(") || !accept(")")) {
            throw new ParseException("Unknown term: " + t);
        }
        switch (t) {
            case "mass":
                return mol -> AtomContainerManipulator.getMass(mol.getContainer());
            case "atomCount":
                return mol -> (double) mol.getAtomCount() + AtomContainerManipulator.getImplicitHydrogenCount(mol.getContainer());
            case "formula":
                return ChemJEP::formula;
            // Chemical Terms has many more functions, such as logP(), which the real evaluator
            // computes. Here any name but these three fails at compile time.
            default:
                throw new ParseException("Unknown function: " + t + "()");
        }
    }

    /** The Hill formula: C and H first when there is carbon, then the other elements alphabetically. */
    private static Object formula(Molecule mol) {
        Map<String, Integer> counts = new TreeMap<>();
        for (IAtom a : mol.getContainer().atoms()) {
            counts.merge(a.getSymbol(), 1, Integer::sum);
            if (a.getImplicitHydrogenCount() != null && a.getImplicitHydrogenCount() > 0) {
                counts.merge("H", a.getImplicitHydrogenCount(), Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String first : counts.containsKey("C") ? new String[]{"C", "H"} : new String[0]) {
            Integer n = counts.remove(first);
            if (n != null) {
                sb.append(first).append(n > 1 ? n : "");
            }
        }
        counts.forEach((s, n) -> sb.append(s).append(n > 1 ? n : ""));
        return sb.toString();
    }
}
