/*
 * Stand-in for xUtils 2's Selector, which no registry serves: builds the SELECT that the DbUtils
 * stand-in runs. Column names and operators come from the app's code; values are bound as
 * parameters.
 */
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<String>();
    private String orderBy;
    private int limit;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String column, String op, Object value) {
        return and(column, op, value);
    }

    public Selector and(String column, String op, Object value) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('"').append(column).append("\" ").append(op).append(" ?");
        // A collection given for an IN test is bound here as one string, whereas xUtils expands it
        // into a list of values.
        args.add(String.valueOf(DbUtils.sqlValue(value)));
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        orderBy = '"' + column + (desc ? "\" DESC" : "\" ASC");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public String toSql(String table) {
        return "SELECT * FROM \"" + table + '"'
                + (where.length() > 0 ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "")
                + (limit > 0 ? " LIMIT " + limit : "");
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
