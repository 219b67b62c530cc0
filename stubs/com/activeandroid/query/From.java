package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's From: a SELECT on a model's table with an optional where clause
 * whose arguments are bound to its "?" (an enum binds as its name).
 */
public final class From {

    private final String mColumns;
    private final Class<? extends Model> mType;
    private String mWhere;
    private String[] mArguments = new String[0];

    From(String columns, Class<? extends Model> type) {
        mColumns = columns;
        mType = type;
    }

    public From where(String clause) {
        mWhere = clause;
        return this;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArguments[i] = args[i] instanceof Enum ? ((Enum<?>) args[i]).name() : String.valueOf(args[i]);
        }
        return this;
    }

    public String toSql() {
        String sql = "SELECT " + mColumns + " FROM " + Cache.getTableInfo(mType).getTableName();
        return mWhere == null ? sql : sql + " WHERE " + mWhere;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> models = new ArrayList<>();
        Cursor cursor = Cache.openDatabase().rawQuery(toSql(), mArguments);
        try {
            while (cursor.moveToNext()) {
                T model = (T) mType.newInstance();
                model.loadFromCursor(cursor);
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * All matching rows are read and the first is kept; ActiveAndroid's executeSingle adds LIMIT 1
     * to the query instead.
     */
    public <T extends Model> T executeSingle() {
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }
}
