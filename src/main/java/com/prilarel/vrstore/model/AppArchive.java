/*
 * Keeps one downloadable package per row through ActiveAndroid: its metadata, the DownloadManager
 * task id and the lifecycle status that AppArchiveManager updates. Each static fetcher runs one
 * raw query for a single status and returns an open Cursor over all columns of the matching rows,
 * plus the row Id under the alias _id.
 */
package com.prilarel.vrstore.model;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "archives")
public class AppArchive extends Model {
    /**
     * Unique, so a package has at most one row, and the executeSingle lookups by package id
     * elsewhere find that row.
     */
    @Column(index = true, name = "package_id", unique = true)
    public String packageId;

    @Column(name="package_version")
    public int packageVersion;

    @Column(name = "name")
    public String name;

    @Column(name = "icon_url")
    public String iconUrl;

    @Column(name = "download_url")
    public String downloadUrl;

    @Column(name = "apk_file_name")
    public String apkFileName;

    @Column(name = "apk_file_md5")
    public String apkFileMd5;

    @Column(name = "apk_file_size")
    public long apkFileSize;

    @Column(index = true, name = "dm_task_id", unique =  true)
    public long dmTaskId;

    @Column(index = true, name = "app_id")
    public long appId;

    @Column(index = true, name = "status")
    public ArchiveStatus status;

    public static Cursor fetchDownloadingCursor() {
        return fetchCursorGroupByArchiveStatus(ArchiveStatus.DOWNLOADING);
    }

    public static Cursor fetchDownloadedCursor() {
        return fetchCursorGroupByArchiveStatus(ArchiveStatus.DOWNLOADED);
    }

    public static Cursor fetchInstalledCursor() {
        return fetchCursorGroupByArchiveStatus(ArchiveStatus.INSTALLED);
    }

    private static Cursor fetchCursorGroupByArchiveStatus(ArchiveStatus status) {
        String tableName = Cache.getTableInfo(AppArchive.class).getTableName();

        // Aliasing Id as _id gives the cursor the column name that Android's CursorAdapter
        // requires.
        String resultRecords = new Select(tableName + ".*, " + tableName + ".Id as _id")
                .from(AppArchive.class)
                .where(tableName + ".status = ?")
                .toSql();

        // The enum is bound by its name, so INSTALLED is matched as the string "INSTALLED"; the
        // caller owns the returned cursor and must close it.
        return Cache.openDatabase().rawQuery(resultRecords, new String[]{ status.toString() });
    }
}
