/*
 * Stand-in for asqliteplus's DELETE builder (see Statement): produce(table).where(column).lt(value).
 */
package com.vincestyling.asqliteplus.statement;

public class DeleteStatement extends Statement {

    public static DeleteStatement produce(Object table) {
        DeleteStatement statement = new DeleteStatement();
        statement.sql.append("DELETE FROM ").append(table);
        return statement;
    }

    public DeleteStatement where(Object column) {
        sql.append(" WHERE ").append(column);
        return this;
    }

    public DeleteStatement lt(Object value) {
        sql.append(" < ").append(literal(value));
        return this;
    }
}
