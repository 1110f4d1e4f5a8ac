/* Stand-in for the absent query widgets module (com.chemaxon.dif.query.ui.api): only the members the IJC core module calls. */
package com.chemaxon.dif.query.ui.api;

import com.chemaxon.dif.query.ui.spi.AbstractQueryWidget;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;

import java.util.List;
import java.util.Map;

/** Builds query terms and the widgets that edit them in the query builder. */
public final class QueryFactories {

    private QueryFactories() {
    }

    /** An AND/OR term over the given children; options may be null. */
    public static DFTermExpression createCompositeQueryTerm(DFOperator operator, List<DFTermExpression> children,
            Map<String, Object> options) {
        return DFTermsFactory.createExprAndOr(operator, children, options);
    }

    /** A new term on the field with the default operator for its type and no value yet. */
    public static DFTermExpression createFieldOperatorValueQueryTerm(DFField field) {
        throw new UnsupportedOperationException("Default query terms need the query widgets module");
    }

    /** A "count of child rows" term for the entity reached along the path from the root. */
    public static DFTermExpression createEntityCountStarQueryTerm(Direction[] pathFromRoot) {
        throw new UnsupportedOperationException("Count query terms need the query widgets module");
    }

    public static AbstractQueryWidget createQueryWidget(DFDataTree dataTree, DFTermExpression term) {
        throw new UnsupportedOperationException("Query editing widgets need the query widgets module");
    }

    public static String getShortQueryWidgetDescription(DFTermExpression term) {
        throw new UnsupportedOperationException("Query term descriptions need the query widgets module");
    }
}
