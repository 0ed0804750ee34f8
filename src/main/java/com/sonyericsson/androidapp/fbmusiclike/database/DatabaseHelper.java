/*
 * Keeps one process-wide SQLiteOpenHelper for the music likes database, created by init and
 * fetched by getInstance. A new database gets its table from MusicLikesTable.create. On a version
 * bump, version 2 is migrated in place and any other older version is dropped and rebuilt.
 */
package com.sonyericsson.androidapp.fbmusiclike.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sonyericsson.androidapp.fbmusiclike.database.tables.MusicLikesTable;

/**
 * Helper for handling creation/closing/upgrades of the database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fb_music_likes.db";
    private static DatabaseHelper sHelper;
    /**
     * Raising this triggers onUpgrade on the next open; the in-place migration there handles only
     * version 2 to 3.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Get static helper
     * @return
     */
    public static DatabaseHelper getInstance() {
        // Throws rather than creating lazily, because no Context is available here.
        if (null == sHelper) {
            throw new IllegalStateException("DatabaseHelper has NOT been initialized!");
        }
        return sHelper;
    }

    /**
     * Initialize static helper.
     * @param context
     */
    public static synchronized void init(Context context) {
        // The synchronized null check stops a second init call from replacing the helper, so the
        // Context passed later is ignored.
        if (null == sHelper) {
            sHelper = new DatabaseHelper(context);
        }
    }

    /**
     * Create helper.
     * @param context
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Create helper with a custom CursorFactory.
     */
    protected DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MusicLikesTable.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A lower target version raises SQLException instead of reaching the drop-and-recreate
        // branch.
        if (newVersion < oldVersion) {
            throw new SQLException(String.format("newVersion %d < oldVersion %d", newVersion, oldVersion));
        }
        if (oldVersion == 2 && newVersion == 3) {
            //Add title and artist columns, also add album art column.
            db.beginTransaction();
            // The three ALTERs share one transaction, so endTransaction rolls all of them back
            // unless setTransactionSuccessful was reached.
            try {
                db.execSQL("ALTER TABLE "+MusicLikesTable.TABLE_NAME+" ADD "+MusicLikesTable.ARTIST+" TEXT");
                db.execSQL("ALTER TABLE "+MusicLikesTable.TABLE_NAME+" ADD "+MusicLikesTable.TITLE+" TEXT");
                db.execSQL("ALTER TABLE "+MusicLikesTable.TABLE_NAME+" ADD "+MusicLikesTable.ALBUM_ART+" BLOB");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            // Any other pair, for example 1 to 3, drops the table and recreates the current
            // schema, losing existing rows.
            MusicLikesTable.dropTable(db);
            onCreate(db);
        }
    }
}
