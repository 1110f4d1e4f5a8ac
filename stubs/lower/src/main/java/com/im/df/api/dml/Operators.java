/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The well-known query operators. */
public final class Operators {

    /** Option of a text expression: compare ignoring case (Boolean). */
    public static final String OPTION_CASE_INSENSITIVE = "caseInsensitive"; // NOI18N

    /** The operator of {@link DFTermExpression#ALL_DATA}. */
    static final DFOperator ALL = new BaseOperator("allData", "all data", 0, f -> false); // NOI18N

    public static final DFOperator AND = new BaseOperator("and", "AND", 1, f -> false); // NOI18N
    public static final DFOperator OR = new BaseOperator("or", "OR", 1, f -> false); // NOI18N
    /** A term switched off: it selects every row. */
    public static final DFOperator IGNORE = new BaseOperator("ignore", "ignored", 1, f -> true); // NOI18N

    public static final DFOperator EQUALS = new BaseOperator("equals", "=", 2, // NOI18N
            f -> !is(f, DFFieldStructureCapability.class) && !is(f, DFFieldBinaryCapability.class));
    public static final DFOperator NULL = new BaseOperator("null", "is empty", 1, f -> true); // NOI18N
    public static final DFOperator TRUE = new BaseOperator("true", "is true", 1, // NOI18N
            f -> is(f, DFFieldBooleanCapability.class));
    public static final DFOperator FALSE = new BaseOperator("false", "is false", 1, // NOI18N
            f -> is(f, DFFieldBooleanCapability.class));
    public static final DFOperator CONTAINS = new SimpleTextOperator("contains", "contains"); // NOI18N
    public static final DFOperator LIKE = new SimpleTextOperator("like", "like"); // NOI18N
    public static final DFOperator NOT_LIKE = new SimpleTextOperator("notLike", "not like"); // NOI18N

    private static final List<DFOperator> STRUCTURAL = Collections.unmodifiableList(Arrays.<DFOperator>asList(
            structural("substructure", "substructure"), // NOI18N
            structural("superstructure", "superstructure"), // NOI18N
            structural("full", "full structure"), // NOI18N
            structural("fullFragment", "full fragment"), // NOI18N
            structural("exact", "exact"), // NOI18N
            structural("exactFragment", "exact fragment"))); // NOI18N

    private Operators() {
    }

    /** The structure search operators, the first being the default one. */
    public static List<DFOperator> getAllStructural() {
        return STRUCTURAL;
    }

    /** The structure search operators the field accepts (none unless it is a structure field). */
    public static List<DFOperator> getAllStructural(DFField field) {
        List<DFOperator> result = new ArrayList<>();
        for (DFOperator op : STRUCTURAL) {
            if (op.isFieldAcceptableAsOperand(field)) {
                result.add(op);
            }
        }
        return result;
    }

    public static DFOperator getDefaultOperatorFor(DFField field) {
        if (is(field, DFFieldStructureCapability.class)) {
            return STRUCTURAL.get(0);
        }
        if (CONTAINS.isFieldAcceptableAsOperand(field)) {
            return CONTAINS;
        }
        if (EQUALS.isFieldAcceptableAsOperand(field)) {
            return EQUALS;
        }
        return NULL;
    }

    public static boolean isAndOr(DFOperator op) {
        return op == AND || op == OR;
    }

    public static boolean isCaseInsensitive(Map<String, Object> options) {
        return options != null && Boolean.TRUE.equals(options.get(OPTION_CASE_INSENSITIVE));
    }

    /** Replaces operators of older saved queries by current ones; this framework has no older ones. */
    public static DFTermExpression convertLegacyOperators(DFTermExpression expression) {
        return expression;
    }

    private static boolean is(DFField field, Class<?> capability) {
        return field != null && DIFUtilities.findCapability(field, capability) != null;
    }

    private static DFOperator structural(String persistName, String displayName) {
        return new BaseOperator(persistName, displayName, 2, f -> is(f, DFFieldStructureCapability.class));
    }

    private static class BaseOperator implements DFOperator {

        private final String persistName;
        private final String displayName;
        private final int minOperands;
        private final Predicate<DFField> acceptable;

        BaseOperator(String persistName, String displayName, int minOperands, Predicate<DFField> acceptable) {
            this.persistName = persistName;
            this.displayName = displayName;
            this.minOperands = minOperands;
            this.acceptable = acceptable;
        }

        @Override
        public String getPersistName() {
            return persistName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public int getMinOperands() {
            return minOperands;
        }

        @Override
        public boolean isFieldAcceptableAsOperand(DFField field) {
            return acceptable.test(field);
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /** A text operator whose values are matched as (parts of) substrings of the field's text. */
    public static class SimpleTextOperator extends BaseOperator {

        SimpleTextOperator(String persistName, String displayName) {
            super(persistName, displayName, 2, f -> is(f, DFFieldTextCapability.class));
        }
    }
}
