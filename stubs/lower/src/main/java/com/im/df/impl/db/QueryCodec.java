/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored form of a query expression: "(operator option... operand...)" with URL-encoded
 * tokens; operands are nested expressions, F:fieldId or V:value (typed as in {@link DBList}),
 * options O:key=value. "ALL" is the all-data query.
 */
final class QueryCodec {

    private QueryCodec() {
    }

    static String encode(DFTermExpression expr) {
        if (expr == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        write(expr, sb);
        return sb.toString().trim();
    }

    private static void write(DFTermExpression expr, StringBuilder sb) {
        if (expr.isAllData()) {
            sb.append("ALL ");
            return;
        }
        sb.append("( ").append(enc(expr.getOperator().getPersistName())).append(' ');
        for (Map.Entry<String, Object> o : expr.getOptions().entrySet()) {
            if (o.getValue() != null) {
                sb.append(enc("O:" + o.getKey() + "=" + DBList.encode(Arrays.asList(o.getValue())).trim())).append(' ');
            }
        }
        if (DFTermExpressions.isLogical(expr)) {
            for (DFTerm t : expr.getOperands()) {
                write((DFTermExpression) t, sb);
            }
        } else {
            DFField f = DFTermExpressions.getField(expr);
            if (f != null) {
                sb.append(enc("F:" + f.getId())).append(' ');
            }
            for (Object v : DFTermExpressions.getValues(expr)) {
                sb.append(enc("V:" + DBList.encode(Arrays.asList(v)).trim())).append(' ');
            }
        }
        sb.append(") ");
    }

    static DFTermExpression decode(String text, DBSchema schema) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        List<String> tokens = new ArrayList<>(Arrays.asList(text.trim().split(" +")));
        return read(tokens, schema);
    }

    private static DFTermExpression read(List<String> tokens, DBSchema schema) {
        String t = tokens.remove(0);
        if ("ALL".equals(t)) {
            return DFTermExpression.ALL_DATA;
        }
        DFOperator op = operator(dec(tokens.remove(0)));
        Map<String, Object> options = new LinkedHashMap<>();
        List<DFTermExpression> items = new ArrayList<>();
        DFField field = null;
        List<Object> values = new ArrayList<>();
        while (!")".equals(tokens.get(0))) {
            if ("(".equals(tokens.get(0)) || "ALL".equals(tokens.get(0))) {
                items.add(read(tokens, schema));
                continue;
            }
            String tok = dec(tokens.remove(0));
            if (tok.startsWith("O:")) {
                int eq = tok.indexOf('=');
                options.put(tok.substring(2, eq), value(tok.substring(eq + 1)));
            } else if (tok.startsWith("F:")) {
                field = findField(schema, tok.substring(2));
            } else {
                values.add(value(tok.substring(2)));
            }
        }
        tokens.remove(0);
        if (Operators.isAndOr(op)) {
            return DFTermsFactory.createExprAndOr(op, items, options);
        }
        if (field == null) {
            throw new IllegalStateException("A stored query names a field that no longer exists");
        }
        return DFTermsFactory.createFieldOperatorValueExpr(op, field, options, values.toArray());
    }

    private static Object value(String encoded) {
        List<Comparable<?>> v = DBList.decode(encoded);
        if (!v.isEmpty()) {
            return v.get(0);
        }
        return encoded.startsWith("S") ? "" : null;
    }

    private static DFField findField(DBSchema schema, String id) {
        for (DFEntity e : schema.entities().getItems()) {
            DFField f = e.getFields().findItemById(id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static DFOperator operator(String persistName) {
        List<DFOperator> all = new ArrayList<>(Operators.getAllStructural());
        for (Field f : Operators.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && DFOperator.class.isAssignableFrom(f.getType())) {
                try {
                    all.add((DFOperator) f.get(null));
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        for (DFOperator op : all) {
            if (op.getPersistName().equals(persistName)) {
                return op;
            }
        }
        throw new IllegalStateException("Unknown query operator " + persistName);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
