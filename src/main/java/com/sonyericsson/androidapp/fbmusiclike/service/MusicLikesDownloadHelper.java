package com.sonyericsson.androidapp.fbmusiclike.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sonyericsson.androidapp.fbmusiclike.database.DatabaseHelper;
import com.sonyericsson.androidapp.fbmusiclike.database.tables.MusicLikesTable;
import com.sonyericsson.androidapp.fbmusiclike.datatypes.MusicLike;
import com.sonyericsson.androidapp.fbmusiclike.facebook.FacebookRequestHelper;
import com.sonyericsson.androidapp.fbmusiclike.util.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MusicLikesDownloadHelper synchronizes music likes downloaded from Facebook with the local DB.
 */
class MusicLikesDownloadHelper {

    /**
     * Download music like information from Facebook and synchronize it with the like state in local
     * DB. The following rules are applied:
     * <ul>
     * <li>if a posts still exists in the downloaded list, mark it as liked</li>
     * <li>if a posts in local DB can not be found in the downloaded list, mark it as unliked</li>
     * </ul>
     *
     * @param dbHelper Shared instance of the local DB.
     * @param fbReqHelper Shared instance of the Facebook requests helper.
     */
    protected static void downloadMusicLikes(final DatabaseHelper dbHelper,
            final FacebookRequestHelper fbReqHelper) {
        // Without either helper nothing can be synchronized, so the local DB is left untouched.
        if (dbHelper == null || fbReqHelper == null) {
            return;
        }
        List<MusicLike> downloadedMusicLikes = fbReqHelper.downloadMusicLikes();
        // A null list means the download failed, so local like states are kept as they are. Only
        // an empty non-null list means the server holds no likes at all.
        if (downloadedMusicLikes == null) {
            // early return on null result, which means the
            // downloadMusicLikes() call was not succeeded
            return;
        } else if (downloadedMusicLikes.size() == 0) {
            // no query error, but no like returned either
            // mark all local posts as unliked
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Every known local post is marked as unliked because none of them exists on the
            // server any more.
            MusicLikesTable.unlikeAllKnownMusic(db);
            return;
        }

        // Collects the public IDs of all downloaded posts so that deleteObsoleteMusicLike can find
        // local records that are gone from the server. Posts without a public ID are never added.
        HashSet<String> downloadedPublicIdSet = new HashSet<String>();
        for (MusicLike ml : downloadedMusicLikes) {
            String pubId = ml.getPublicId();
            if (TextUtils.isEmpty(pubId)) {
                // skip invalid posts
                LogUtils.logD("Ignored post w/o PublicId! Post ID: "
                        + ml.getPostId());
            } else {
                downloadedPublicIdSet.add(pubId);
            }
            // Called for every post, including those without a public ID.
            // processDownloadedMusicLike returns early for those itself.
            processDownloadedMusicLike(dbHelper, ml);
        }
        // mark the obsolete posts in local storage as unliked
        deleteObsoleteMusicLike(dbHelper, downloadedPublicIdSet);
    }

    /**
     * Take appropriate operation when the given MusicLike object is downloaded from the server.
     * Check whether there is a local record matching its public ID. Insert a new record if none
     * were found. A local record that is unliked and has no pending update is marked as liked;
     * other records are left unmodified.
     *
     * @param dbHelper Shared instance of the local DB.
     * @param postOnServer The MusicLike downloaded from the server.
     */
    private static void processDownloadedMusicLike(final DatabaseHelper dbHelper,
            MusicLike postOnServer) {
        LogUtils.logD("processDownloadedMusicLike().");
        String pubId = postOnServer.getPublicId();
        if (TextUtils.isEmpty(pubId)) {
            LogUtils.logW("publicId is null, abort!");
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = MusicLikesTable.queryStatusByPublicId(db, pubId);
        if (c == null) {
            LogUtils.logE("processDownloadedMusicLike(), DB query failed, abort!");
            return;
        }
        try {
            // No local record has this public ID, so the server post is stored as a new row.
            if (c.getCount() == 0) {
                // insert a new record
                ContentValues values = postOnServer.toContentValues();
                db.insert(MusicLikesTable.TABLE_NAME, null, values);
                return;
            }

            // try to retrieve post ID from the cursor and use
            // it to perform an update
            int postIdColIdx = c.getColumnIndexOrThrow(MusicLikesTable._ID);
            int isLikedColIdx = c.getColumnIndexOrThrow(MusicLikesTable.LIKE);
            int updateNeededColIdx = c.getColumnIndexOrThrow(MusicLikesTable.UPDATE);
            boolean isLiked;
            boolean updateNeeded;
            // Every row with this public ID is handled, so duplicate local records are all
            // updated.
            while (c.moveToNext()) {
                long postId = c.getLong(postIdColIdx);
                // The columns hold 1 for true; any other value reads as false.
                isLiked = c.getInt(isLikedColIdx) == 1;
                updateNeeded = c.getInt(updateNeededColIdx) == 1;
                // A record with update_needed set holds a local change not yet sent, so the server
                // state must not overwrite it. Records already liked need no change.
                if (!isLiked && !updateNeeded) {
                    // the post still exists on the server and no local change is pending
                    MusicLikesTable.markAsLike(db, String.valueOf(postId), true);
                }
            }
        } finally {
            // Closed in finally so the cursor is also released on the early return after an
            // insert.
            c.close();
        }
        LogUtils.logD("processDownloadedMusicLike(), done!");
    }

    /**
     * Mark obsolete MusicLike post records as unliked, i.e. posts whose public ID is not in the
     * given set.
     *
     * @param dbHelper Shared instance of the local DB.
     * @param pubIds The set of existing posts public IDs.
     */
    private static void deleteObsoleteMusicLike(final DatabaseHelper dbHelper,
            final Set<String> pubIds) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = MusicLikesTable.queryKnownLikes(db);
        if (c == null) {
            LogUtils.logE("deleteObsoleteMusicLike(), DB query failed, abort!");
            return;
        }
        // Collects the row IDs of obsolete posts as a comma-separated list, e.g. "4,9,12", so they
        // are all updated in one markAsLike call.
        StringBuilder sb = new StringBuilder();
        try {
            int idColIdx = c.getColumnIndexOrThrow(MusicLikesTable._ID);
            int pubidColIdx = c.getColumnIndexOrThrow(MusicLikesTable.PUBLIC_ID);
            while (c.moveToNext()) {
                long postId = c.getLong(idColIdx);
                String pubid = c.getString(pubidColIdx);
                // A row whose public_id is null never matches, because the set never holds null or
                // empty IDs, so such rows are always marked unliked.
                if (!pubIds.contains(pubid)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(postId);
                }
            }
        } finally {
            c.close();
        }
        // Skips the update when every known like still exists on the server.
        if (sb.length() > 0) {
            MusicLikesTable.markAsLike(db, sb.toString(), false);
        }
    }
}
