/* Part of the working replacement of the absent data framework (com.im.df) over JDBC. */
package com.im.df.impl.db;

import com.im.df.api.support.DFNewTypeWellKnownOptions;
import java.util.Collection;
import java.util.function.Supplier;

/** Options of a new SQL entity: a SELECT (with an integer ID column) that becomes a database view. */
public class SqlEntityOptions extends DFNewTypeWellKnownOptions.NewDBEntity {

    private String sql;

    public SqlEntityOptions(Supplier<? extends Collection<String>> takenNames) {
        super(takenNames);
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        String old = this.sql;
        this.sql = sql;
        firePropertyChange("sql", old, sql);
    }

    @Override
    protected String validate() {
        String msg = super.validate();
        return msg != null ? msg : sql == null || sql.trim().isEmpty() ? "The SELECT statement cannot be empty." : null;
    }
}
