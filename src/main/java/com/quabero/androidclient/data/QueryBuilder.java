package com.quabero.androidclient.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import app.timeline.mapper.SqlDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one SELECT for QuabeRoProvider: the table or join, the columns it selects, and the
 * conditions taken from the URI and from the caller. Values always travel as "?" arguments, in the
 * order their conditions were added.
 */
public class QueryBuilder {

    /** How a condition is joined to the conditions added before it. */
    public enum Operator {
        AND, OR
    }

    private String table;
    private boolean distinct;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();
    // Select list in the order given; a requested column found in columnMap is qualified with its table.
    private final List<String> columns = new ArrayList<>();
    private final Map<String, String> columnMap = new HashMap<>();

    public QueryBuilder from(String table) {
        this.table = table;
        return this;
    }

    public QueryBuilder distinct() {
        this.distinct = true;
        return this;
    }

    /**
     * Selects column from table, e.g. column("name", "groups") selects groups.name and
     * column("*", "messages") every column of messages.
     */
    public QueryBuilder column(String column, String table) {
        String qualified = table + "." + column;
        columns.add(qualified);
        columnMap.put(column, qualified);
        return this;
    }

    /** Selects column under the name alias, e.g. alias("TEAMNAME", "groups.NAME"). */
    public QueryBuilder alias(String alias, String column) {
        String aliased = column + " AS " + alias;
        columns.add(aliased);
        columnMap.put(alias, aliased);
        return this;
    }

    /** Adds a condition joined with AND. */
    public QueryBuilder where(String selection, String... selectionArgs) {
        return whereWithOperator(selection, Operator.AND, selectionArgs);
    }

    /**
     * Adds a condition joined to the earlier ones with the operator. An empty condition adds
     * nothing; it must then carry no arguments either.
     */
    public QueryBuilder whereWithOperator(String selection, Operator operator, String[] selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(' ').append(operator.name()).append(' ');
        }
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                this.selectionArgs.add(arg);
            }
        }
        return this;
    }

    /**
     * Runs the query. A projection picks the columns (names mapped by column() or alias() are
     * qualified); without one, the columns added here are selected, or every column when none was.
     */
    public Cursor fetch(SqlDatabase db, String[] projection, String sortOrder) {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
        String[] select;
        if (projection != null && projection.length > 0) {
            select = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String mapped = columnMap.get(projection[i]);
                select[i] = mapped != null ? mapped : projection[i];
            }
        } else if (!columns.isEmpty()) {
            select = columns.toArray(new String[0]);
        } else {
            select = null;
        }
        String sql = SQLiteQueryBuilder.buildQueryString(distinct, table, select,
                selection.length() > 0 ? selection.toString() : null, null, null, sortOrder, null);
        return db.rawQuery(sql, selectionArgs.toArray(new String[0]));
    }
}
