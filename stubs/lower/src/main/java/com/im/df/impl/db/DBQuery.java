/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFTermExpression;
import java.util.Properties;

/** A saved query of a data tree; its expression is kept in its record (see {@link QueryCodec}). */
public final class DBQuery extends DBItem implements DFQuery {

    private final DBDataTree dataTree;
    private volatile DFTermExpression expression;

    DBQuery(DBDataTree dataTree, ItemStore.Rec rec) {
        super(dataTree.getDBSchema(), rec);
        this.dataTree = dataTree;
    }

    static DBQuery create(DBDataTree dt, String name, DFTermExpression expression) {
        ItemStore.Rec rec = new ItemStore.Rec(ItemStore.newId(), dt.getId(), "QUERY", 0, new Properties());
        rec.set("name", name);
        DBQuery q = new DBQuery(dt, rec);
        q.expression = expression;
        rec.set("expression", QueryCodec.encode(expression));
        dt.queries().addNew(q);
        return q;
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public DFTermExpression getExpression() {
        if (expression == null && rec.get("expression") != null) {
            expression = QueryCodec.decode(rec.get("expression"), schema);
        }
        return expression;
    }
}
