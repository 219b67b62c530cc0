package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

/**
 * Stand-in for ActiveAndroid's Model: a row of the table named by the subclass's @Table, with its
 * @Column fields (String, int, long, enum by name) and the row id in column Id.
 */
public abstract class Model {

    private Long mId;

    /** Inserts a new row, or updates the row with this model's Id. */
    public final Long save() {
        TableInfo tableInfo = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : tableInfo.mFields) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Enum) {
                    values.put(name, ((Enum<?>) value).name());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = Cache.openDatabase().insert(tableInfo.getTableName(), null, values);
        } else {
            Cache.openDatabase().update(tableInfo.getTableName(), values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    /** Fills the fields from the cursor's current row. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Field field : Cache.getTableInfo(getClass()).mFields) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(this, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(this, cursor.getLong(index));
                } else if (cursor.isNull(index)) {
                    field.set(this, null);
                } else if (type.isEnum()) {
                    field.set(this, Enum.valueOf((Class<Enum>) type, cursor.getString(index)));
                } else {
                    // Any other field type is set from a string here, while ActiveAndroid also
                    // reads booleans and doubles.
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
