/*
 * Stand-in for the SQL statement builder of com.vincestyling:asqliteplus, which no registry serves.
 * Only what the project calls: toString() is the SQL text that is handed to rawQuery.
 */
package com.vincestyling.asqliteplus.statement;

public abstract class Statement {

    protected final StringBuilder sql = new StringBuilder();

    /** A value as an SQL literal: numbers as they are, anything else quoted. */
    protected static String literal(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
