package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ActiveAndroid's Cache: the open database and each model's TableInfo, whose table
 * is created on first use.
 */
public final class Cache {

    private static SQLiteDatabase sDatabase;
    private static final Map<Class<? extends Model>, TableInfo> sTableInfos = new HashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Context context) {
        // Calling initialize again closes and reopens the database here, whereas ActiveAndroid's
        // Cache ignores a second initialize.
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        sTableInfos.clear();
    }

    public static synchronized SQLiteDatabase openDatabase() {
        return sDatabase;
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo tableInfo = sTableInfos.get(type);
        if (tableInfo == null) {
            tableInfo = new TableInfo(type);
            tableInfo.createTable(sDatabase);
            sTableInfos.put(type, tableInfo);
        }
        return tableInfo;
    }
}
