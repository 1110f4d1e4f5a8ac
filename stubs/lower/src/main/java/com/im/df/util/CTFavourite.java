/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.util;

import java.util.Objects;

/** A favourite Chemical Terms expression: result type (a field capability class), name, expression and popularity 1 (highest) to 5. */
public final class CTFavourite {

    private final Class type;
    private final String displayName;
    private final String expression;
    private final int popularity;

    public CTFavourite(Class type, String displayName, String expression, int popularity) {
        this.type = type;
        this.displayName = displayName;
        this.expression = expression;
        this.popularity = popularity;
    }

    public Class getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExpression() {
        return expression;
    }

    public int getPopularity() {
        return popularity;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CTFavourite)) {
            return false;
        }
        CTFavourite o = (CTFavourite) obj;
        return popularity == o.popularity && Objects.equals(type, o.type)
                && Objects.equals(displayName, o.displayName) && Objects.equals(expression, o.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, displayName, expression, popularity);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
