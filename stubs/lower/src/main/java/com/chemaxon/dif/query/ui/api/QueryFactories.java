/* Stand-in for the absent query widgets module (com.chemaxon.dif.query.ui.api): only the members the IJC core module calls. */
package com.chemaxon.dif.query.ui.api;

import com.chemaxon.dif.query.ui.spi.AbstractQueryWidget;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;

import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.TermErrors;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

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
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.getDefaultOperatorFor(field), field, new HashMap<>());
    }

    /** A "count of child rows" term for the entity reached along the path from the root. */
    public static DFTermExpression createEntityCountStarQueryTerm(Direction[] pathFromRoot) {
        return DFTermsFactory.createCountExpr(Operators.EQUALS, pathFromRoot, new HashMap<>());
    }

    /** A plain editor of the term: its operator and its values (comma separated). */
    public static AbstractQueryWidget createQueryWidget(DFDataTree dataTree, DFTermExpression term) {
        return new TermEditor(dataTree, term);
    }

    /** "Field operator values", e.g. "Name contains b". */
    public static String getShortQueryWidgetDescription(DFTermExpression term) {
        StringBuilder sb = new StringBuilder();
        List<DFTerm> operands = term.getOperands();
        sb.append(operands.isEmpty() ? "" : operands.get(0)).append(' ').append(term.getOperator().getDisplayName());
        for (String v : values(term)) {
            sb.append(' ').append(v);
        }
        return sb.toString();
    }

    private static List<String> values(DFTermExpression term) {
        List<String> out = new ArrayList<>();
        for (DFTerm t : term.getOperands()) {
            if (t instanceof DFTermValue) {
                out.add(String.valueOf(((DFTermValue) t).getValue()));
            }
        }
        return out;
    }

    private static final class TermEditor extends AbstractQueryWidget {

        private final DFDataTree dataTree;
        private final DFTermExpression original;
        private final JComboBox<DFOperator> operator = new JComboBox<>();
        private final JTextField value = new JTextField(20);

        TermEditor(DFDataTree dataTree, DFTermExpression term) {
            this.dataTree = dataTree;
            this.original = term;
            DFField field = DFTermExpressions.getField(term);
            List<DFOperator> ops = new ArrayList<>();
            for (DFOperator op : new DFOperator[]{Operators.CONTAINS, Operators.EQUALS, Operators.LIKE, Operators.NOT_LIKE,
                Operators.NULL, Operators.TRUE, Operators.FALSE}) {
                if (field == null ? op == Operators.EQUALS : op.isFieldAcceptableAsOperand(field)) {
                    ops.add(op);
                }
            }
            if (field != null) {
                ops.addAll(Operators.getAllStructural(field));
            }
            if (!ops.contains(term.getOperator())) {
                ops.add(0, term.getOperator());
            }
            for (DFOperator op : ops) {
                operator.addItem(op);
            }
            operator.setSelectedItem(term.getOperator());
            operator.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                    return super.getListCellRendererComponent(l, v == null ? "" : ((DFOperator) v).getDisplayName(), i, s, f);
                }
            });
            value.setText(String.join(",", values(term)));
            operator.addActionListener(e -> fireStateChanged());
            value.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    fireStateChanged();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    fireStateChanged();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    fireStateChanged();
                }
            });
            setLayout(new FlowLayout(FlowLayout.LEFT));
            add(new JLabel(term.getOperands().isEmpty() ? "" : String.valueOf(term.getOperands().get(0))));
            add(operator);
            add(value);
        }

        @Override
        public DFTermExpression getQueryTerm() {
            DFOperator op = (DFOperator) operator.getSelectedItem();
            List<DFTerm> head = new ArrayList<>();
            for (DFTerm t : original.getOperands()) {
                if (!(t instanceof DFTermValue)) {
                    head.add(t);
                }
            }
            List<Object> vals = new ArrayList<>();
            if (op.getMinOperands() > 1) {
                for (String v : value.getText().split(",")) {
                    if (!v.trim().isEmpty()) {
                        vals.add(v.trim());
                    }
                }
            }
            DFField field = DFTermExpressions.getField(original);
            if (field != null) {
                return DFTermsFactory.createFieldOperatorValueExpr(op, field, original.getOptions(), vals.toArray());
            }
            DFTermCount count = (DFTermCount) head.get(0);
            return DFTermsFactory.createCountExpr(op, count.getPathFromRoot().toArray(new Direction[0]), original.getOptions(), vals.toArray());
        }

        @Override
        public TermErrors getErrors() {
            return getQueryTerm().validate(dataTree);
        }

        @Override
        public void setComponentsFocusable(boolean focusable) {
            operator.setFocusable(focusable);
            value.setFocusable(focusable);
        }
    }
}
