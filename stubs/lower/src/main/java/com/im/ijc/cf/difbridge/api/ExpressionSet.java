/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api): the expressions of CFExpressionSetFieldBinding. */
package com.im.ijc.cf.difbridge.api;

import com.im.df.api.ddl.DFField;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ExpressionSet implements CFExpressionSetFieldBinding {

    private final DFField field;
    private final List<String> lines = new ArrayList<>();
    private final List<Character> ops = new ArrayList<>();
    private final List<String> operands = new ArrayList<>();
    private final List<Color> colors = new ArrayList<>();

    ExpressionSet(DFField field, List<String> expressions) {
        this.field = field;
        for (String raw : expressions) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.lastIndexOf(' ');
            if ("=<>".indexOf(line.charAt(0)) < 0 || space < 1) {
                throw new IllegalArgumentException("Not an expression (=, < or >, a value and a colour): " + line);
            }
            Color color;
            try {
                color = Color.decode(line.substring(space + 1));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Not a colour (#rrggbb): " + line.substring(space + 1), ex);
            }
            lines.add(line);
            ops.add(line.charAt(0));
            operands.add(line.substring(1, space).trim());
            colors.add(color);
        }
    }

    @Override
    public DFField getField() {
        return field;
    }

    @Override
    public List<String> getExpressions() {
        return Collections.unmodifiableList(lines);
    }

    @Override
    public Color findBackground(Object value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < lines.size(); i++) {
            int c = compare(value.toString(), operands.get(i));
            char op = ops.get(i);
            if (op == '=' ? c == 0 : op == '<' ? c < 0 : c > 0) {
                return colors.get(i);
            }
        }
        return null;
    }

    /** Compares as numbers when both are numbers, otherwise as text. */
    private static int compare(String value, String operand) {
        try {
            return Double.compare(Double.parseDouble(value), Double.parseDouble(operand));
        } catch (NumberFormatException ex) {
            return value.compareTo(operand);
        }
    }
}
