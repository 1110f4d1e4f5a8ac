/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers reading and changing query expressions. */
public final class DFTermExpressions {

    /** Option: child rows are filtered by the query too, not only the root rows (Boolean). */
    public static final String OPTION_FILTER_CHILD_DATA = "filterChildData"; // NOI18N
    /** Option: all child rows reached by several paths are loaded (Boolean). */
    public static final String OPTION_LOAD_ALL_CONVERGENT_DATA = "loadAllConvergentData"; // NOI18N

    private DFTermExpressions() {
    }

    /** The field an expression tests, or null (logical expressions, all data, counts). */
    public static DFField getField(DFTermExpression expr) {
        if (expr == null) {
            return null;
        }
        for (DFTerm t : expr.getOperands()) {
            if (t instanceof DFTermsFactory.FieldTerm) {
                return ((DFTermsFactory.FieldTerm) t).getField();
            }
        }
        return null;
    }

    /** The constant operands of an expression, in order. */
    public static List<Object> getValues(DFTermExpression expr) {
        List<Object> values = new ArrayList<>();
        for (DFTerm t : expr.getOperands()) {
            if (t instanceof DFTermValue) {
                values.add(((DFTermValue) t).getValue());
            }
        }
        return values;
    }

    public static boolean isLogical(DFTermExpression expr) {
        return expr != null && Operators.isAndOr(expr.getOperator());
    }

    /** A copy of the expression with the given options added to (replacing) its own. */
    public static DFTermExpression putOptions(DFTermExpression expr, Map<String, Object> options) {
        Map<String, Object> merged = new LinkedHashMap<>(expr.getOptions());
        if (options != null) {
            merged.putAll(options);
        }
        return expr.changeOptions(merged);
    }

    /** The expression's option, or when it has none the data tree's setting (xattr "filterSearchResults"). */
    public static boolean isFilterChildData(DFTermExpression expr, DFDataTree dataTree) {
        return isSet(expr, OPTION_FILTER_CHILD_DATA, dataTree, "filterSearchResults"); // NOI18N
    }

    public static DFTermExpression setFilterChildData(DFTermExpression expr, boolean value) {
        return set(expr, OPTION_FILTER_CHILD_DATA, value);
    }

    /** The expression's option, or when it has none the data tree's setting (xattr "loadAllConvergent"). */
    public static boolean isLoadAllConvergentData(DFTermExpression expr, DFDataTree dataTree) {
        return isSet(expr, OPTION_LOAD_ALL_CONVERGENT_DATA, dataTree, "loadAllConvergent"); // NOI18N
    }

    public static DFTermExpression setLoadAllConvergentData(DFTermExpression expr, boolean value) {
        return set(expr, OPTION_LOAD_ALL_CONVERGENT_DATA, value);
    }

    private static boolean isSet(DFTermExpression expr, String key, DFDataTree dataTree, String xattr) {
        Object v = expr == null ? null : expr.getOptions().get(key);
        if (v == null && dataTree != null) {
            XAttributeCapability cap = DIFUtilities.findCapability(dataTree, XAttributeCapability.class);
            return cap != null && Boolean.parseBoolean(cap.getXAttribute(xattr));
        }
        return Boolean.TRUE.equals(v);
    }

    private static DFTermExpression set(DFTermExpression expr, String key, boolean value) {
        Map<String, Object> options = new LinkedHashMap<>(expr.getOptions());
        options.put(key, value);
        return expr.changeOptions(options);
    }
}
