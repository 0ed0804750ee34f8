package com.sonyericsson.androidapp.fbmusiclike.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Create and fetch items from Music Likes table.
 */
public class MusicLikesTable {

    public static final String TABLE_NAME = "fb_music_likes";
    public static final String _ID = "_id";
    public static final String MUSIC_URI = "music_uri";
    public static final String PUBLIC_ID = "public_id";
    public static final String POST_ID = "post_id";
    public static final String TYPE = "type";
    public static final String LINK = "link";
    public static final String LIKE = "is_liked";
    public static final String UPDATE = "update_needed";
    public static final String LIKE_TYPE = "like_type";
    public static final String TITLE = "title";
    public static final String ARTIST = "artist";
    public static final String ALBUM_ART = "album_art";
    /**
     * Stored in like_type: setAsKnown(false) writes "status" and setAsKnown(true) writes
     * "connection"; queries compare against these exact strings.
     */
    public static final String LIKE_TYPE_UNKNOWN = "status";
    public static final String LIKE_TYPE_KNOWN = "connection";

    public static final String ID_SELECTION = _ID+"=?";
    public static final String MUSIC_URI_SELECTION = MUSIC_URI+"=?";

    private static final String[] LIKE_AND_UPDATE_STATUS_PROJECTION = {_ID, LIKE, UPDATE};

    private static final String[] PUBLIC_ID_PROJECTION = {_ID, PUBLIC_ID};

    /**
     * Create table.
     * @param db
     */
    public static void create(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        // Readers look columns up by name, so order here does not matter. Artist, title and album
        // art must stay in step with the columns onUpgrade adds to version 2 databases.
        query.append("CREATE TABLE ").append(TABLE_NAME).append(" ( ")
                .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(MUSIC_URI).append(" TEXT, ")
                .append(PUBLIC_ID).append(" TEXT, ")
                .append(POST_ID).append(" TEXT, ")
                .append(TYPE).append(" TEXT, ")
                .append(LINK).append(" TEXT, ")
                .append(LIKE).append(" INTEGER, ")
                .append(UPDATE).append(" INTEGER, ")
                .append(LIKE_TYPE).append(" TEXT, ")
                .append(ARTIST).append(" TEXT, ")
                .append(TITLE).append(" TEXT, ")
                .append(ALBUM_ART).append(" BLOB);");
        db.execSQL(query.toString());
    }

    /**
     * Drop table.
     * @param db
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
    }

    /**
     * Delete all contents in table.
     * @param db
     */
    public static void deleteTableContents(SQLiteDatabase db) {
        // Keeps the schema; with AUTOINCREMENT, ids of deleted rows are not handed out again.
        db.execSQL("DELETE FROM "+TABLE_NAME);
    }

    /**
     * Marks every row with this uri as not liked and pending sync. Returns the number of rows
     * changed, 0 when the uri is not stored, and inserts nothing.
     */
    public static int prepareUnlike(SQLiteDatabase db, String uri) {
        ContentValues cv = new ContentValues();
        cv.put(LIKE, 0);
        cv.put(UPDATE, 1);
        return db.update(TABLE_NAME, cv, MUSIC_URI_SELECTION, new String[]{uri});
    }

    /**
     * Return id, update and like status for the music id which match the public id.
     * @param db
     * @param publicId
     * @return
     */
    public static Cursor queryStatusByPublicId(SQLiteDatabase db, String publicId) {
        final String whereClause = PUBLIC_ID+"=?";
        return db.query(TABLE_NAME, LIKE_AND_UPDATE_STATUS_PROJECTION, whereClause, new String[]{publicId}, null, null, null);
    }

    public static void setUpdateNeeded(SQLiteDatabase db, long id, boolean needUpdate) {
        final ContentValues cv = new ContentValues();
        cv.put(UPDATE, needUpdate ? 1 : 0);
        db.update(TABLE_NAME, cv, MusicLikesTable.ID_SELECTION, new String[]{String.valueOf(id)});
    }

    /**
     * Query for the primary id and public id of all known music items that need no update
     * @param db
     * @return
     */
    public static Cursor queryKnownLikes(SQLiteDatabase db) {
        // Selects known items that are already synced, with update_needed 0 and like_type
        // "connection". The "0" argument is bound as text; the INTEGER affinity of the column
        // makes SQLite compare it as a number.
        final String whereClause = UPDATE+"=? and "+LIKE_TYPE+"=?";
        final String[] whereArgs = new String[]{String.valueOf(0), LIKE_TYPE_KNOWN};
        return db.query(TABLE_NAME, PUBLIC_ID_PROJECTION, whereClause, whereArgs, null, null, null);
    }

    /**
     * Query for the primary id using the music uri
     * @param db
     * @param musicUri
     * @return
     */
    public static long queryIdByUri(SQLiteDatabase db, String musicUri) {
        // Returns the _id of the first matching row, or 0 when none matches. AUTOINCREMENT ids
        // start at 1, so 0 never names a row and insertOrUpdateMusicLikeWithValues treats it as
        // "insert".
        final String[] selection = new String[]{_ID};
        Cursor cursor = db.query(MusicLikesTable.TABLE_NAME, selection, MusicLikesTable.MUSIC_URI_SELECTION, new String[]{musicUri}, null, null, null);
        long id = 0;
        try {
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Set LIKE = like for a set of ids.
     * @param db
     * @param where
     * @param like
     */
    public static void markAsLike(SQLiteDatabase db, String where, boolean like) {
        // where is placed as-is inside IN (...). For example, "3,7,9" gives "_id IN (3,7,9)", so
        // callers pass a comma-separated id list, not a full clause.
        final String whereClause = _ID + " IN (" + where + ")";
        final ContentValues cv = new ContentValues();
        // A Boolean is bound as 1 or 0, matching what fromCursor reads as liked.
        cv.put(LIKE, like);
        db.update(TABLE_NAME, cv, whereClause, null);
    }

    /**
     * Update music likes using content values.
     * @param db
     * @param musicId
     * @param cv
     */
    public static void insertOrUpdateMusicLikeWithValues(SQLiteDatabase db, long musicId, ContentValues cv) {
        // Ids above 0 are updated only; an update that matches no row inserts nothing.
        if (musicId > 0) {
            db.update(TABLE_NAME, cv, _ID+"=?", new String[]{String.valueOf(musicId)});
        } else {
            db.insert(TABLE_NAME, null, cv);
        }
    }

    /**
     * Query for all entries that need to be updated with Facebook.
     * @param db
     * @return
     */
    public static Cursor queryPendingLikes(SQLiteDatabase db) {
        // Returns every column because fromCursor requires all of them.
        return db.query(TABLE_NAME, null, UPDATE+"=1", null, null, null, null);
    }

    /**
     * Clears the like flag only on known, already-synced rows. Unlike prepareUnlike, it leaves
     * update_needed as it is.
     */
    public static void unlikeAllKnownMusic(SQLiteDatabase db) {
        final ContentValues cv = new ContentValues();
        cv.put(LIKE, false);
        final String selection = UPDATE+"=? AND "+LIKE_TYPE+"=?";
        final String[] selectionArgs = new String[]{String.valueOf(0), LIKE_TYPE_KNOWN};
        db.update(TABLE_NAME, cv, selection, selectionArgs);
    }
}
