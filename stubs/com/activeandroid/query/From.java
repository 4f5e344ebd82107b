/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: the query builder
 * returned by Select.from and Delete.from. where()/and() add conditions joined by AND; their
 * values are SQL parameters ("?"), bound as text (a Boolean as 1/0), as ActiveAndroid does.
 * execute() returns the matching rows (null for a Delete); executeSingle() returns the first
 * row or null (LIMIT 1).
 */
package com.activeandroid.query;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ActiveAndroid's From, this stub has no join, groupBy, having, limit or offset methods;
 * executeSingle() alone adds LIMIT 1.
 */
public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        for (Object arg : args) {
            if (arg == null) {
                throw new NullPointerException("null value for \"" + clause + "\"");
            }
            arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : arg.toString());
        }
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String[] args = arguments.toArray(new String[0]);
        if (delete) {
            Database.ensureTable(type).delete(Database.tableName(type), where.length() > 0 ? where.toString() : null, args);
            Database.forget(type, null);
            return null;
        }
        return (List<T>) Database.query(type, selectSql(false), args);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        if (delete) {
            throw new UnsupportedOperationException("executeSingle() is for a Select");
        }
        List<? extends Model> rows = Database.query(type, selectSql(true), arguments.toArray(new String[0]));
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private String selectSql(boolean single) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(Database.tableName(type));
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (single) {
            sql.append(" LIMIT 1");
        }
        return sql.toString();
    }
}
