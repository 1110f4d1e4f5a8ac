/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db.data;

import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Turns query expressions, search domains and sorts into SQL over the rows of a vertex (or of a
 * single entity). Values go into {@link #params}; the SQL text holds only names and '?'.
 */
final class TermSql {

    private static final int IN_CHUNK = 500;

    final List<Object> params = new ArrayList<>();
    private final JdbcSchemaDataProvider provider;
    private final Connection con;
    private int aliases;

    TermSql(JdbcSchemaDataProvider provider, Connection con) {
        this.provider = provider;
        this.con = con;
    }

    private Boolean derby;

    private boolean derby() {
        if (derby == null) {
            try {
                derby = con.getMetaData().getDatabaseProductName().contains("Derby"); // NOI18N
            } catch (SQLException e) {
                derby = false;
            }
        }
        return derby;
    }

    String newAlias() {
        return "t" + (aliases++); // NOI18N
    }

    /**
     * The condition of the expression on the rows of the vertex (alias), or null for no condition.
     * When lenient, terms on fields outside the vertex and below it are left out (as far as that
     * still selects every matching row); otherwise they are an error.
     */
    String condition(DFTermExpression expr, DFEntity entity, DFDataTree.Vertex vertex, String alias, boolean lenient)
            throws SQLException {
        if (expr == null || expr.isAllData() || expr.getOperator() == Operators.IGNORE) {
            return null;
        }
        if (DFTermExpressions.isLogical(expr)) {
            boolean and = expr.getOperator() == Operators.AND;
            DFField same = and ? null : sameFieldEquals(expr);
            if (same != null) {
                // an OR of "field = value" terms (e.g. a list of values): one IN condition
                List<Object> values = new ArrayList<>();
                for (DFTerm t : expr.getOperands()) {
                    values.addAll(DFTermExpressions.getValues((DFTermExpression) t));
                }
                List<DFDataTree.Edge> path = path(entity, vertex, same.getEntity());
                if (path != null) {
                    return onPath(path, alias, a -> in(a + "." + Sql.requireColumn(same), values, same));
                }
            }
            List<String> parts = new ArrayList<>();
            int mark = params.size();
            for (DFTerm t : expr.getOperands()) {
                if (!(t instanceof DFTermExpression)) {
                    throw new IllegalArgumentException("Not an expression: " + t);
                }
                String c = condition((DFTermExpression) t, entity, vertex, alias, lenient);
                if (c == null) {
                    if (!and) {
                        truncate(mark); // an OR with an open part selects everything
                        return null;
                    }
                } else {
                    parts.add(c);
                }
            }
            return parts.isEmpty() ? null : "(" + String.join(and ? " AND " : " OR ", parts) + ")";
        }
        if (!expr.getOperands().isEmpty() && expr.getOperands().get(0) instanceof DFTermCount) {
            List<DFRelationship.Direction> path = ((DFTermCount) expr.getOperands().get(0)).getPathFromRoot();
            if (path.isEmpty() || !entity.equals(path.get(0).getSrcField().getEntity())
                    || (vertex != null && vertex.getIncomingEdge() != null)) {
                if (lenient) {
                    return null;
                }
                throw new IllegalArgumentException("The count does not start at " + entity.getName());
            }
            return count(path, alias, expr);
        }
        DFField field = DFTermExpressions.getField(expr);
        if (field == null) {
            throw new IllegalArgumentException("Query term without a field: " + expr);
        }
        List<DFDataTree.Edge> path = path(entity, vertex, field.getEntity());
        if (path == null) {
            if (lenient) {
                return null;
            }
            throw new IllegalArgumentException("Field " + field.getName() + " is not in the data tree");
        }
        return onPath(path, alias, a -> leaf(expr, field, a));
    }

    /** The condition that the field (anywhere below the vertex) has one of the values. */
    String inValues(DFField field, Collection<?> values, DFEntity entity, DFDataTree.Vertex vertex, String alias)
            throws SQLException {
        if (values.isEmpty()) {
            return "1 = 0";
        }
        List<DFDataTree.Edge> path = path(entity, vertex, field.getEntity());
        if (path == null) {
            throw new IllegalArgumentException("Field " + field.getName() + " is not in the data tree");
        }
        return onPath(path, alias, a -> in(a + "." + Sql.requireColumn(field), values, field));
    }

    String in(String col, Collection<?> values, DFField field) {
        List<String> chunks = new ArrayList<>();
        List<Object> chunk = new ArrayList<>();
        for (Object v : values) {
            chunk.add(field != null && field.equals(field.getEntity().getIdField()) ? Sql.normId(field.getEntity(), v) : v);
            if (chunk.size() == IN_CHUNK) {
                chunks.add(col + " IN (" + Sql.marks(chunk.size()) + ")");
                params.addAll(chunk);
                chunk.clear();
            }
        }
        if (!chunk.isEmpty()) {
            chunks.add(col + " IN (" + Sql.marks(chunk.size()) + ")");
            params.addAll(chunk);
        }
        return chunks.size() == 1 ? chunks.get(0) : "(" + String.join(" OR ", chunks) + ")";
    }

    /** "LEFT JOIN ..." clauses and "ORDER BY" items for the sort; fields it cannot reach are left out. */
    String[] orderBy(SortDirective sort, DFEntity entity, DFDataTree.Vertex vertex, String alias) throws SQLException {
        StringBuilder joins = new StringBuilder();
        List<String> items = new ArrayList<>();
        if (sort != null) {
            for (SortDirective.Item item : sort.getSorts()) {
                DFField f = item.getField();
                String col = f == null || Sql.isLob(f) ? null : Sql.column(f);
                List<DFDataTree.Edge> path = col == null ? null : path(entity, vertex, f.getEntity());
                if (path == null || !toOne(path)) {
                    continue;
                }
                String a = leftJoin(path, alias, joins);
                items.add(a + "." + col + (item.isAscending() ? " ASC" : " DESC"));
            }
        }
        items.add(alias + "." + Sql.idColumn(entity) + " ASC");
        return new String[]{joins.toString(), String.join(", ", items)};
    }

    /** Appends LEFT JOINs along the path to joins; returns the alias of the last table. */
    String leftJoin(List<DFDataTree.Edge> path, String alias, StringBuilder joins) throws SQLException {
        String a = alias;
        for (DFDataTree.Edge e : path) {
            String child = newAlias();
            joins.append(" LEFT JOIN ").append(Sql.table(e.getDestination().getEntity())).append(' ').append(child)
                    .append(" ON ").append(link(e, a, child));
            a = child;
        }
        return a;
    }

    static boolean toOne(List<DFDataTree.Edge> path) {
        for (DFDataTree.Edge e : path) {
            DFRelationship.Type t = e.getRelationshipDir().getType();
            if (t != DFRelationship.Type.MANY_TO_ONE && t != DFRelationship.Type.ONE_TO_ONE) {
                return false;
            }
        }
        return true;
    }

    /** Wraps the leaf condition into EXISTS subqueries along the path. */
    private String onPath(List<DFDataTree.Edge> path, String alias, Function<String, String> leaf) throws SQLException {
        StringBuilder sb = new StringBuilder();
        String a = alias;
        for (DFDataTree.Edge e : path) {
            String child = newAlias();
            sb.append("EXISTS (SELECT 1 FROM ").append(Sql.table(e.getDestination().getEntity())).append(' ')
                    .append(child).append(" WHERE ").append(link(e, a, child)).append(" AND ");
            a = child;
        }
        sb.append(leaf.apply(a));
        for (int i = 0; i < path.size(); i++) {
            sb.append(')');
        }
        return sb.toString();
    }

    /** "(number of rows at the end of the path linked to the row) operator value". */
    private String count(List<DFRelationship.Direction> path, String alias, DFTermExpression expr) throws SQLException {
        List<String> aliases = new ArrayList<>();
        aliases.add(alias);
        for (int i = 0; i < path.size(); i++) {
            aliases.add(newAlias());
        }
        int k = path.size();
        StringBuilder sb = new StringBuilder("(SELECT COUNT(*) FROM ")
                .append(Sql.table(path.get(k - 1).getDestField().getEntity())).append(' ').append(aliases.get(k)).append(" WHERE ");
        for (int i = k - 1; i >= 1; i--) {
            sb.append("EXISTS (SELECT 1 FROM ").append(Sql.table(path.get(i - 1).getDestField().getEntity())).append(' ')
                    .append(aliases.get(i)).append(" WHERE ").append(link(path.get(i), aliases.get(i), aliases.get(i + 1)))
                    .append(" AND ");
        }
        sb.append(link(path.get(0), aliases.get(0), aliases.get(1)));
        for (int i = k - 1; i >= 1; i--) {
            sb.append(')');
        }
        sb.append(')');
        String c = sb.toString();
        String op = expr.getOperator().getPersistName();
        List<Object> values = DFTermExpressions.getValues(expr);
        switch (op) {
            case "equals": return cmp(c, "=", values.get(0), false); // NOI18N
            case "notEquals": return cmp(c, "<>", values.get(0), false); // NOI18N
            case "lt": case "less": case "lessThan": return cmp(c, "<", values.get(0), false); // NOI18N
            case "le": case "lessOrEqual": case "lessThanOrEqual": return cmp(c, "<=", values.get(0), false); // NOI18N
            case "gt": case "greater": case "greaterThan": return cmp(c, ">", values.get(0), false); // NOI18N
            case "ge": case "greaterOrEqual": case "greaterThanOrEqual": return cmp(c, ">=", values.get(0), false); // NOI18N
            case "between": // NOI18N
                params.add(values.get(0));
                params.add(values.get(1));
                return c + " BETWEEN ? AND ?";
            default:
                throw new UnsupportedOperationException("Operator " + op + " has no SQL translation for counts");
        }
    }

    /** The condition linking the child row (childAlias) to the parent row (parentAlias) along the edge. */
    String link(DFDataTree.Edge edge, String parentAlias, String childAlias) throws SQLException {
        return link(fromOrigin(edge), parentAlias, childAlias);
    }

    /** The condition linking the row at the end of the direction to the row at its start. */
    String link(DFRelationship.Direction d, String parentAlias, String childAlias) throws SQLException {
        String src = parentAlias + "." + Sql.requireColumn(d.getSrcField());
        String dest = childAlias + "." + Sql.requireColumn(d.getDestField());
        Sql.Join j = provider.join(con, d);
        if (j == null) {
            return dest + " = " + src;
        }
        String ja = newAlias();
        return dest + " IN (SELECT " + ja + "." + j.destColumn + " FROM " + j.table + " " + ja + " WHERE "
                + ja + "." + j.srcColumn + " = " + src + ")";
    }

    /** The edge's relationship direction, starting at the edge's origin entity. */
    static DFRelationship.Direction fromOrigin(DFDataTree.Edge edge) {
        DFRelationship.Direction d = edge.getRelationshipDir();
        DFEntity origin = edge.getOrigin().getEntity();
        if (origin.equals(d.getSrcField().getEntity())) {
            return d;
        }
        return DIFUtilities.findDirectionFromOrigin(d.getOwner(), origin);
    }

    /** The edges from the vertex down to the nearest vertex of the entity; empty for the vertex itself. */
    static List<DFDataTree.Edge> path(DFEntity entity, DFDataTree.Vertex vertex, DFEntity target) {
        if (entity.equals(target)) {
            return new ArrayList<>();
        }
        if (vertex == null) {
            return null;
        }
        List<List<DFDataTree.Edge>> level = new ArrayList<>();
        for (DFDataTree.Edge e : vertex.getEdges()) {
            List<DFDataTree.Edge> p = new ArrayList<>();
            p.add(e);
            level.add(p);
        }
        while (!level.isEmpty()) {
            List<List<DFDataTree.Edge>> next = new ArrayList<>();
            for (List<DFDataTree.Edge> p : level) {
                DFDataTree.Vertex v = p.get(p.size() - 1).getDestination();
                if (target.equals(v.getEntity())) {
                    return p;
                }
                for (DFDataTree.Edge e : v.getEdges()) {
                    List<DFDataTree.Edge> q = new ArrayList<>(p);
                    q.add(e);
                    next.add(q);
                }
            }
            level = next;
        }
        return null;
    }

    /** The field when every operand tests it with a plain (case-sensitive) "equals" of one value. */
    private static DFField sameFieldEquals(DFTermExpression or) {
        DFField field = null;
        for (DFTerm t : or.getOperands()) {
            if (!(t instanceof DFTermExpression)) {
                return null;
            }
            DFTermExpression e = (DFTermExpression) t;
            DFField f = DFTermExpressions.getField(e);
            if (e.getOperator() != Operators.EQUALS || f == null || (field != null && !field.equals(f))
                    || Operators.isCaseInsensitive(e.getOptions()) || DFTermExpressions.getValues(e).size() != 1
                    || Sql.isLob(f) || DIFUtilities.findCapability(f, DFFieldStructureCapability.class) != null) {
                return null;
            }
            field = f;
        }
        return field;
    }

    private void truncate(int size) {
        while (params.size() > size) {
            params.remove(params.size() - 1);
        }
    }

    private String leaf(DFTermExpression expr, DFField field, String alias) {
        String col = alias + "." + Sql.requireColumn(field);
        String op = expr.getOperator().getPersistName();
        List<Object> values = DFTermExpressions.getValues(expr);
        if (values.size() == 1 && values.get(0) instanceof Collection) {
            values = new ArrayList<>((Collection<?>) values.get(0));
        }
        boolean text = DIFUtilities.findCapability(field, DFFieldTextCapability.class) != null;
        boolean ci = text && Operators.isCaseInsensitive(expr.getOptions());
        if (DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null && !"null".equals(op)
                && !"notNull".equals(op)) {
            try {
                List<Comparable<?>> ids = StructureSearch.matchingIds(con, field, op, values.isEmpty() ? null : values.get(0));
                return ids.isEmpty() ? "1 = 0" : in(alias + "." + Sql.idColumn(field.getEntity()), ids, field.getEntity().getIdField());
            } catch (SQLException e) {
                throw JdbcSchemaDataProvider.fail("Structure search", e);
            }
        }
        if (Sql.isLob(field) && derby() && !"null".equals(op) && !"notNull".equals(op)) {
            col = "CAST(" + col + " AS VARCHAR(32672))"; // Derby compares no CLOBs
        }
        String c = ci ? "LOWER(" + col + ")" : col;
        switch (op) {
            case "equals": // NOI18N
            case "in": // NOI18N
                return values.size() == 1 ? cmp(c, "=", values.get(0), ci) : in(c, lower(values, ci), field);
            case "notEquals": // NOI18N
            case "notIn": // NOI18N
                return "(" + col + " IS NULL OR NOT " + (values.size() == 1 ? cmp(c, "=", values.get(0), ci)
                        : in(c, lower(values, ci), field)) + ")";
            case "lt": case "less": case "lessThan": // NOI18N
                return cmp(c, "<", values.get(0), ci);
            case "le": case "lessOrEqual": case "lessThanOrEqual": // NOI18N
                return cmp(c, "<=", values.get(0), ci);
            case "gt": case "greater": case "greaterThan": // NOI18N
                return cmp(c, ">", values.get(0), ci);
            case "ge": case "greaterOrEqual": case "greaterThanOrEqual": // NOI18N
                return cmp(c, ">=", values.get(0), ci);
            case "between": // NOI18N
                params.add(values.get(0));
                params.add(values.get(1));
                return col + " BETWEEN ? AND ?";
            case "null": // NOI18N
                return col + " IS NULL";
            case "notNull": // NOI18N
                return col + " IS NOT NULL";
            case "true": // NOI18N
                params.add(Boolean.TRUE);
                return col + " = ?";
            case "false": // NOI18N
                params.add(Boolean.FALSE);
                return col + " = ?";
            case "contains": // NOI18N
                return like(c, "%" + escape(values.get(0)) + "%", ci, false);
            case "notContains": // NOI18N
                return like(c, "%" + escape(values.get(0)) + "%", ci, true);
            case "startsWith": // NOI18N
                return like(c, escape(values.get(0)) + "%", ci, false);
            case "endsWith": // NOI18N
                return like(c, "%" + escape(values.get(0)), ci, false);
            case "like": // NOI18N
                return like(c, pattern(values.get(0)), ci, false);
            case "notLike": // NOI18N
                return like(c, pattern(values.get(0)), ci, true);
            default:
                throw new UnsupportedOperationException("Operator " + op + " has no SQL translation");
        }
    }

    private String cmp(String c, String op, Object value, boolean ci) {
        params.add(ci && value != null ? value.toString().toLowerCase(Locale.ROOT) : value);
        return c + " " + op + " ?";
    }

    private static List<Object> lower(List<Object> values, boolean ci) {
        if (!ci) {
            return values;
        }
        List<Object> l = new ArrayList<>();
        for (Object v : values) {
            l.add(v == null ? null : v.toString().toLowerCase(Locale.ROOT));
        }
        return l;
    }

    private String like(String c, String pattern, boolean ci, boolean not) {
        params.add(ci ? pattern.toLowerCase(Locale.ROOT) : pattern);
        String s = c + " LIKE ? ESCAPE '\\'";
        return not ? "(" + c + " IS NULL OR NOT " + s + ")" : s;
    }

    private static String escape(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** A user pattern: '*' and '?' (or SQL's '%' and '_') are wildcards. */
    private static String pattern(Object value) {
        return String.valueOf(value).replace('*', '%').replace('?', '_');
    }
}
