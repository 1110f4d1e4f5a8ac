/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.util.DIFUtilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Creates query expressions. */
public final class DFTermsFactory {

    private DFTermsFactory() {
    }

    /** An expression "field operator values", e.g. "name contains 'acid'". */
    public static DFTermExpression createFieldOperatorValueExpr(DFOperator operator, DFField field,
            Map<String, Object> options, Object... values) {
        List<DFTerm> operands = new ArrayList<>();
        operands.add(new FieldTerm(field));
        if (values != null) {
            for (Object v : values) {
                operands.add(new ValueTerm(v));
            }
        }
        return new Expression(operator, operands, options);
    }

    /** An AND or OR of the given expressions. */
    public static DFTermExpression createExprAndOr(DFOperator operator, List<? extends DFTermExpression> items,
            Map<String, Object> options) {
        if (!Operators.isAndOr(operator)) {
            throw new IllegalArgumentException("Not AND/OR: " + operator);
        }
        return new Expression(operator, new ArrayList<DFTerm>(items), options);
    }

    /** An expression "count of linked rows operator values", e.g. "count of details > 2". */
    public static DFTermExpression createCountExpr(DFOperator operator, DFRelationship.Direction[] pathFromRoot,
            Map<String, Object> options, Object... values) {
        List<DFTerm> operands = new ArrayList<>();
        operands.add(new CountTerm(Arrays.asList(pathFromRoot)));
        if (values != null) {
            for (Object v : values) {
                operands.add(new ValueTerm(v));
            }
        }
        return new Expression(operator, operands, options);
    }

    static DFTermExpression createAllData() {
        return new Expression(Operators.ALL, Collections.<DFTerm>emptyList(), null);
    }

    /** A reference to the field an expression tests. */
    static final class FieldTerm implements DFTerm {

        private final DFField field;

        FieldTerm(DFField field) {
            this.field = Objects.requireNonNull(field);
        }

        DFField getField() {
            return field;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FieldTerm && field.equals(((FieldTerm) o).field);
        }

        @Override
        public int hashCode() {
            return field.hashCode();
        }

        @Override
        public String toString() {
            return field.getName();
        }
    }

    static final class CountTerm implements DFTermCount {

        private final List<DFRelationship.Direction> path;

        CountTerm(List<DFRelationship.Direction> path) {
            this.path = Collections.unmodifiableList(new ArrayList<>(path));
        }

        @Override
        public List<DFRelationship.Direction> getPathFromRoot() {
            return path;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CountTerm && path.equals(((CountTerm) o).path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return "count(" + (path.isEmpty() ? "" : path.get(path.size() - 1).getDestField().getEntity().getName()) + ")";
        }
    }

    static final class ValueTerm implements DFTermValue {

        private final Object value;

        ValueTerm(Object value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ValueTerm && Objects.equals(value, ((ValueTerm) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return value instanceof String ? "'" + value + "'" : String.valueOf(value);
        }
    }

    static final class Expression implements DFTermExpression {

        private final DFOperator operator;
        private final List<DFTerm> operands;
        private final Map<String, Object> options;

        Expression(DFOperator operator, List<DFTerm> operands, Map<String, Object> options) {
            this.operator = Objects.requireNonNull(operator);
            this.operands = Collections.unmodifiableList(new ArrayList<>(operands));
            this.options = Collections.unmodifiableMap(
                    options == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(options));
        }

        @Override
        public DFOperator getOperator() {
            return operator;
        }

        @Override
        public List<DFTerm> getOperands() {
            return operands;
        }

        @Override
        public Map<String, Object> getOptions() {
            return options;
        }

        @Override
        public boolean isAllData() {
            return operator == Operators.ALL;
        }

        @Override
        public DFTermExpression changeOptions(Map<String, Object> newOptions) {
            return new Expression(operator, operands, newOptions);
        }

        @Override
        public DFTermExpression changeOperator(DFOperator newOperator) {
            return new Expression(newOperator, operands, options);
        }

        @Override
        public TermErrors validate(DFDataTree dataTree) {
            List<String> errors = new ArrayList<>();
            Set<DFEntity> entities = dataTree == null ? null
                    : DIFUtilities.findAllTreeEntities(dataTree.getRootVertex());
            collectErrors(this, entities, errors);
            return errors.isEmpty() ? TermErrors.NONE : new TermErrors(errors);
        }

        private static void collectErrors(DFTermExpression expr, Set<DFEntity> entities, List<String> errors) {
            DFOperator op = expr.getOperator();
            if (expr.isAllData() || op == Operators.IGNORE) {
                return;
            }
            if (Operators.isAndOr(op)) {
                for (DFTerm t : expr.getOperands()) {
                    if (t instanceof DFTermExpression) {
                        collectErrors((DFTermExpression) t, entities, errors);
                    } else {
                        errors.add("Operand of " + op.getDisplayName() + " is not an expression: " + t);
                    }
                }
                return;
            }
            DFField field = DFTermExpressions.getField(expr);
            if (field == null) {
                boolean count = !expr.getOperands().isEmpty() && expr.getOperands().get(0) instanceof DFTermCount;
                if (!count) {
                    errors.add("No field in expression: " + expr);
                }
                return;
            }
            if (entities != null && !entities.contains(field.getEntity())) {
                errors.add("Field " + field.getName() + " is not in the data tree");
            }
            if (!op.isFieldAcceptableAsOperand(field)) {
                errors.add("Operator " + op.getDisplayName() + " does not apply to field " + field.getName());
            }
            if (expr.getOperands().size() < op.getMinOperands()) {
                errors.add("Too few values for " + op.getDisplayName() + " in " + expr);
            }
            for (Object v : DFTermExpressions.getValues(expr)) {
                if (v == null) {
                    errors.add("Missing value in " + expr);
                    break;
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Expression)) {
                return false;
            }
            Expression e = (Expression) o;
            return operator.equals(e.operator) && operands.equals(e.operands) && options.equals(e.options);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operator, operands, options);
        }

        @Override
        public String toString() {
            if (isAllData()) {
                return operator.getDisplayName();
            }
            StringBuilder sb = new StringBuilder();
            if (Operators.isAndOr(operator)) {
                sb.append('(');
                for (int i = 0; i < operands.size(); i++) {
                    if (i > 0) {
                        sb.append(' ').append(operator.getDisplayName()).append(' ');
                    }
                    sb.append(operands.get(i));
                }
                return sb.append(')').toString();
            }
            for (int i = 0; i < operands.size(); i++) {
                if (i == 1) {
                    sb.append(' ').append(operator.getDisplayName());
                } else if (i > 1) {
                    sb.append(',');
                }
                sb.append(i == 0 ? "" : " ").append(operands.get(i));
            }
            if (operands.size() < 2) {
                sb.append(' ').append(operator.getDisplayName());
            }
            return sb.toString();
        }
    }
}
