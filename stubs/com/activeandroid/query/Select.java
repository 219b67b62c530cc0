package com.activeandroid.query;

import com.activeandroid.Model;

/** Stand-in for ActiveAndroid's Select: the columns of a query, all of them by default. */
public final class Select {

    private final String mColumns;

    public Select() {
        this("*");
    }

    public Select(String columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(mColumns, table);
    }
}
