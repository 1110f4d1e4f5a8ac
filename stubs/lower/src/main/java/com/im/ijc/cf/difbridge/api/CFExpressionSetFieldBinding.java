/* Stand-in for the absent conditional formatting module (com.im.ijc.cf.difbridge.api): only the members the IJC core module calls. */
package com.im.ijc.cf.difbridge.api;

import com.im.df.api.ddl.DFField;
import java.awt.Color;
import java.util.List;

/**
 * The conditional formatting expressions bound to one field of a widget. An expression is a line: an operator
 * ({@code =}, {@code <} or {@code >}), a value and a background colour, e.g. {@code > 5 #ff8080}; a value gets the
 * colour of the first expression it meets.
 */
public interface CFExpressionSetFieldBinding {

    DFField getField();

    List<String> getExpressions();

    /** The background of the first expression the value meets, or null. */
    Color findBackground(Object value);

    /** Parses the expressions (blank lines are skipped); a line that is not an expression throws IllegalArgumentException. */
    static CFExpressionSetFieldBinding of(DFField field, List<String> expressions) {
        return new ExpressionSet(field, expressions);
    }
}
