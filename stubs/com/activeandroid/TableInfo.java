package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's TableInfo: a model's table name and its @Column fields.
 */
public final class TableInfo {

    private final String mTableName;
    final List<Field> mFields = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        mTableName = type.getAnnotation(Table.class).name();
        // Only fields declared on the class itself are read here, while ActiveAndroid's TableInfo
        // also collects @Column fields from superclasses.
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                mFields.add(field);
            }
        }
    }

    public String getTableName() {
        return mTableName;
    }

    void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mTableName
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            Column column = field.getAnnotation(Column.class);
            boolean number = field.getType() == int.class || field.getType() == long.class;
            sql.append(", ").append(column.name()).append(number ? " INTEGER" : " TEXT")
                    .append(column.unique() ? " UNIQUE" : "");
        }
        db.execSQL(sql.append(")").toString());
        for (Field field : mFields) {
            Column column = field.getAnnotation(Column.class);
            if (column.index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS index_" + mTableName + "_" + column.name()
                        + " ON " + mTableName + " (" + column.name() + ")");
            }
        }
    }
}
