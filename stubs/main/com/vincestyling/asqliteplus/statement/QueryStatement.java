/*
 * Stand-in for asqliteplus's SELECT builder (see Statement): produce(columns).from(table).
 */
package com.vincestyling.asqliteplus.statement;

public class QueryStatement extends Statement {

    public static QueryStatement produce(Object... columns) {
        QueryStatement statement = new QueryStatement();
        statement.sql.append("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            statement.sql.append(i > 0 ? ", " : "").append(columns[i]);
        }
        return statement;
    }

    public QueryStatement from(Object table) {
        sql.append(" FROM ").append(table);
        return this;
    }
}
