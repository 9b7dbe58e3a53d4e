// Stand-in for the Aliyun download manager (not served by any registry): the SQLite table of the
// saved download tasks.
package com.aliyun.player.alivcplayerexpand.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aliyun.player.alivcplayerexpand.util.download.AliyunDownloadMediaInfo;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    private static final String TABLE = "download_task";
    private static final DatabaseManager INSTANCE = new DatabaseManager();

    private SQLiteDatabase database;

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    public void createDataBase(Context context) {
        if (database != null) {
            database.close();
        }
        database = new SQLiteOpenHelper(context, "aliyun_download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (vid TEXT, quality TEXT, format TEXT, size INTEGER,"
                        + " save_path TEXT, status TEXT, progress INTEGER, PRIMARY KEY (vid, quality, format))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Inserts the task, or replaces the saved one that equals it.
     */
    public void save(AliyunDownloadMediaInfo info) {
        ContentValues values = new ContentValues();
        values.put("vid", info.getVid());
        values.put("quality", info.getQuality());
        values.put("format", info.getFormat());
        values.put("size", info.getSize());
        values.put("save_path", info.getSavePath());
        values.put("status", info.getStatus().name());
        values.put("progress", info.getProgress());
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(AliyunDownloadMediaInfo info) {
        database.delete(TABLE, "vid = ? AND quality = ? AND format = ?",
                new String[]{info.getVid(), info.getQuality(), info.getFormat()});
    }

    public List<AliyunDownloadMediaInfo> load() {
        List<AliyunDownloadMediaInfo> infos = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                AliyunDownloadMediaInfo info = new AliyunDownloadMediaInfo(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3));
                info.setSavePath(cursor.getString(4));
                info.setStatus(AliyunDownloadMediaInfo.Status.valueOf(cursor.getString(5)));
                info.setProgress(cursor.getInt(6));
                infos.add(info);
            }
        }
        return infos;
    }
}
