/*
 * Background worker that answers track-info, like, unlike and like-status requests for local music
 * files and reports each outcome by permission-guarded broadcast. onStartCommand runs on the main
 * thread and records per-Uri query and abort flags before the IntentService queues the intent.
 * onHandleIntent then runs each intent in turn on the worker thread: it refreshes availability,
 * dispatches the action, and finally runs the daily info and likes download and the once-a-minute
 * unlike retry. Track info comes from the local table and MediaStore, and a missing public id is
 * fetched through MetaDataCleanup by posting to the main thread and blocking until
 * onReceiveMetaData answers. Likes and unlikes run as Action subclasses, and failed unlikes wait
 * in PendingActionsQueue for a later retry.
 */
package com.sonyericsson.androidapp.fbmusiclike.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.androidapp.fbmusiclike.MainApp;
import com.sonyericsson.androidapp.fbmusiclike.R;
import com.sonyericsson.androidapp.fbmusiclike.database.DatabaseHelper;
import com.sonyericsson.androidapp.fbmusiclike.database.tables.MusicLikesTable;
import com.sonyericsson.androidapp.fbmusiclike.datatypes.MusicLike;
import com.sonyericsson.androidapp.fbmusiclike.facebook.FacebookRequestHelper;
import com.sonyericsson.androidapp.fbmusiclike.util.LogUtils;
import com.sonyericsson.androidapp.fbmusiclike.util.PreferenceStorage;
import com.sonyericsson.metadatacleanup.MetaDataCleanup;
import com.sonyericsson.metadatacleanup.MetaDataPublicIdListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MusicLikeService extends IntentService implements MetaDataPublicIdListener {

    /**
     * Startup command for updating service with the Facebook account status
     * (example: the user adds or removes an Facebook account).
     */
    public static final int CMD_UPDATE_FB_ACCOUNT_STATUS = 1;

    /**
     * Startup command for updating service with the network status
     * (example: the user enables or disables the network).
     */
    public static final int CMD_UPDATE_NETWORK_STATUS = 2;

    /**
     * Key used in the extras Bundle for retrieving the service command.
     *
     * @see #CMD_UPDATE_FB_ACCOUNT_STATUS
     * @see #CMD_UPDATE_NETWORK_STATUS
     */
    public static final String EXTRA_SERVICE_COMMAND = "service_command";

    /**
     * Key used in the extras Bundle with command type
     * {@link #CMD_UPDATE_FB_ACCOUNT_STATUS}. Set to true if the user has added
     * an account to Facebook. If the account has been removed, this value is false.
     *
     * @see #CMD_UPDATE_FB_ACCOUNT_STATUS
     * @see #EXTRA_SERVICE_COMMAND
     */
    public static final String EXTRA_FB_ACCOUNT_EXISTS = "fb_account_exists";

    /**
     * 86,400,000 ms, which still fits in an int; downloadTrackIdInfoAndMusicLikes compares it
     * against the stored last-update time.
     */
    private static final int DOWNLOAD_TRACKID_AND_LIKES_INTERVAL = 24 * 60 * 60 * 1000; // in millisec = 24hours
    /**
     * 60,000 ms; retryFailedUnlike stores the time after each attempt, so a failed unlike is
     * retried at most once per this gap.
     */
    private static final int RETRY_UNLIKE_FAILED_INTERVAL = 60 * 1000; // in millisec = 1 min;

    private MainApp mApplication;

    /**
     * Column order matters: queryMusicFromMediaStore reads index 0 as the file path, 1 as the
     * title and 2 as the artist.
     */
    private final static String[] MUSIC_QUERY_PROJECTION =
        {
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
        };
    /**
     * Single column read by ensurePathExist to check that the Uri maps to a non-empty file path.
     */
    private static final String[] QUERY_MUSIC_PATH_PROJECTION =
        {
            MediaStore.Audio.AudioColumns.DATA
        };
    /**
     * Column 0 is read by queryLikeStatus as a number, where above zero means liked.
     */
    private static final String[] QUERY_MUSIC_LIKE_PROJECTION =
        {
                MusicLikesTable.LIKE
        };

    /**
     * Set in onCreate from the application and used by the actions, which run on the worker
     * thread.
     */
    DatabaseHelper mDbHelper;
    FacebookRequestHelper mFacebookRequestHelper;
    /**
     * Created lazily by the first onHandleIntent call, so it is null until then;
     * isNetworkAvailable relies on it already being set when it is called.
     */
    ServiceAvailability mServiceAvailability;
    /**
     * Created in the constructor, so it posts to the thread that builds the service, which for an
     * Android service is the main thread; fetchMetaData starts the metadata lookup there.
     */
    private Handler mHandler;
    /**
     * Keyed by local file path; holds the result object that a blocked fetchMetaData waits on
     * until onReceiveMetaData fills it.
     */
    private ConcurrentHashMap<String, FetchMetaDataResult> mPathToMetaDataMap;
    /**
     * Map from music Uri to a flag telling whether the track info result should still be broadcast
     * (false once the query has been aborted).
     */
    private Map<Uri, Boolean> mQueryList;
    /**
     * Holds unlike actions waiting for retry; Action.complete and initPendingActionsQueue fill it,
     * and retryFailedUnlike drains it one item per call.
     */
    PendingActionsQueue mPendingActionsQueue;
    /**
     * Uri of the track-info query that is queued or running; checkIncomingAction writes it on the
     * main thread and the worker clears it, hence volatile.
     */
    private volatile Uri mLastUriQueryTrackInfo;

    // --- Life Cycle ---

    public MusicLikeService(String name) {
        // The synchronized and concurrent maps are needed because both the main thread and the
        // worker thread touch these fields.
        super(MusicLikeService.class.getSimpleName());
        mHandler = new Handler();
        mPathToMetaDataMap = new ConcurrentHashMap<String, FetchMetaDataResult>();
        mQueryList = Collections.synchronizedMap(new HashMap<Uri, Boolean>());
        mPendingActionsQueue = new PendingActionsQueue();
        mLastUriQueryTrackInfo = null;
    }

    public MusicLikeService() {
        // The platform instantiates the service through this no-argument form.
        this(MusicLikeService.class.getSimpleName());
    }

    /**
     * Registers the service as the metadata listener before any intent is handled, so answers to
     * fetchMetaData have somewhere to land; super.onCreate starts the IntentService worker thread.
     */
    @Override
    public void onCreate() {
        LogUtils.logI("MusicLikeService.onCreate().");
        mApplication = (MainApp) getApplication();
        mDbHelper = mApplication.getDatabase();
        mFacebookRequestHelper = new FacebookRequestHelper(mApplication);
        MetaDataCleanup.getInstance().setPublicIdListener(this);
        super.onCreate();
    }

    /**
     * Runs on the main thread for every start request, so flags recorded here take effect at once,
     * even while the worker is busy with earlier intents; the superclass then queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logI("MusicLikeService.onStart(): #" + startId + " intent=" + intent + ", flags=" + flags);
        checkIncomingAction(intent, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An abort only flips the Uri's flag to false, so a query already queued or running still
     * runs, but its result is not broadcast. The abort intent itself still reaches onHandleIntent,
     * where no action branch matches, so only the availability refresh and the periodic tasks run
     * for it.
     */
    private void checkIncomingAction(Intent intent, int startId) {
        String action = intent.getAction();
        if (action != null) {
            // An abort is recorded only when startId is above 1, that is, when it is not the first
            // start request.
            if (action.equals(MusicLikeIntents.ACTION_ABORT_QUERY_TRACK_INFO) &&
                    startId > 1) {
                // Abort cancels the on-going request
                Uri uri = intent.getData();
                if (uri != null) {
                    mQueryList.put(uri, false);
                }
            } else if (action.equals(MusicLikeIntents.ACTION_QUERY_TRACK_INFO)) {
                // Query info about one specific track
                Uri uri = intent.getData();
                if (uri != null) {
                    // Setting true here also re-enables a Uri that was aborted earlier. Example:
                    // query U, abort U, then query U again leaves the flag true, so the pending
                    // result is broadcast after all.
                    mQueryList.put(uri, true);
                    if ((mLastUriQueryTrackInfo != null) && (uri.equals(mLastUriQueryTrackInfo))) {
                        // Clearing the action makes onHandleIntent return early for this copy. The
                        // running request still broadcasts, because the put above set the flag
                        // back to true. onHandleIntent forgets the uri once it has been handled, so
                        // only a repeat that comes while the request is queued or running is dropped.
                        intent.setAction(null); // Do not handle action, since request already running
                    } else {
                        // Only the most recent query Uri is remembered, so a repeat is dropped
                        // only when it matches that last Uri; a repeat of an older queued Uri is
                        // handled twice.
                        mLastUriQueryTrackInfo = uri;
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread one intent at a time, so fetchMetaData may block here. Every
     * intent, whatever its action, first refreshes availability and then may trigger the daily
     * download and the unlike retry, so those periodic tasks ride on ordinary requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Intents whose action was cleared as duplicates stop here unless they carry a command
        // extra.
        if (action == null) {
            if (!intent.hasExtra(EXTRA_SERVICE_COMMAND)) {
                LogUtils.logE("No action, ignoring intent");
                return;
            }
            action = ""; // an account or network command from AvailabilityChangeReceiver
        }
        LogUtils.logD("Handling intent action " + action);

        // The listener forwards every availability change as a sticky broadcast through
        // fireAvailabilityChanged.
        if (mServiceAvailability == null) {
            mServiceAvailability = new ServiceAvailability(
                    PreferenceStorage.getTrackIdServiceAllowed(this),
                    PreferenceStorage.getTrackIdServiceUrl(this));
            mServiceAvailability.setOnChangeListener(new ServiceAvailability.OnChangeListener() {
                @Override
                public void onChanged(boolean available) {
                    fireAvailabilityChanged(available);
                }
            });
        }
        // A missing command reads as 0 and falls to the default branch, which asks the login
        // manager for the account state instead of reading an extra.
        int command = intent.getIntExtra(EXTRA_SERVICE_COMMAND, 0);
        switch (command) {
            case CMD_UPDATE_FB_ACCOUNT_STATUS:
                mServiceAvailability.setFacebookAccountStatus(
                        intent.getBooleanExtra(EXTRA_FB_ACCOUNT_EXISTS, false));
                break;

            default:
                mServiceAvailability.setFacebookAccountStatus(mApplication.getFacebookLoginManager().isSemcFacebookEnabled());
        }
        // Network state is refreshed on every intent, not only on network commands;
        // isNetworkAvailable falls back to the active network when the intent has no connectivity
        // extras.
        mServiceAvailability.setNetworkAvailable(isNetworkAvailable(intent));
        mServiceAvailability.checkAndFireAvailabilityChange(true);

        // The broadcast inside returnTrackInfoUpdated is still subject to the Uri's abort flag.
        if (action.equals(MusicLikeIntents.ACTION_QUERY_TRACK_INFO)) {
            Uri uri = intent.getData();
            MusicLike like = queryTrackInfo(uri);
            returnTrackInfoUpdated(like, uri);
            if (mLastUriQueryTrackInfo != null && mLastUriQueryTrackInfo.equals(uri)) {
                mLastUriQueryTrackInfo = null; // handled, so a later query for it runs again
            }
        } else if (action.equals(MusicLikeIntents.ACTION_LIKE)) {
            // A null result from performLike becomes ACTION_LIKE_FAILED; EXTRA_NEW_LIKE marks the
            // reply as the answer to a like.
            MusicLike like = performLike(intent);
            returnLikeUpdated(like, MusicLikeIntents.EXTRA_NEW_LIKE);
        } else if (action.equals(MusicLikeIntents.ACTION_UNLIKE)) {
            MusicLike like = performUnlike(intent);
            returnLikeUpdated(like, MusicLikeIntents.EXTRA_NEW_UNLIKE);
        } else if (action.equals(MusicLikeIntents.ACTION_QUERY_LIKE)) {
            Uri uri = intent.getData();
            if (uri != null) {
                returnLikeQuery(queryLikeStatus(uri), uri);
            }
        }
        // The download runs after the request has been answered, so it does not delay the reply.
        if (downloadTrackIdInfoAndMusicLikes()) {
            TrackIdServiceInfo trackIdServiceInfo = TrackIdInfoDownloadHelper.downloadTrackIdInfo(getApplicationContext());
            mServiceAvailability.setTrackIdServiceInfo(trackIdServiceInfo);
            MusicLikesDownloadHelper.downloadMusicLikes(mDbHelper, mFacebookRequestHelper);
        }
        if (retryFailedUnLikeIsNeeded()) {
            retryFailedUnlike();
        }
    }

    /**
     * Uses the same ACTION_LIKE_UPDATED as like and unlike replies, but without a request-type
     * extra.
     */
    private void returnLikeQuery(boolean liked, Uri musicUri) {
        Intent result = new Intent(MusicLikeIntents.ACTION_LIKE_UPDATED, musicUri);
        result.putExtra(MusicLikeIntents.EXTRA_LIKED, liked);
        LogUtils.logD("returnLikeQuery() - Sending ACTION_LIKE_UPDATED. Uri=" + musicUri.toString());
        sendBroadcast(result, MusicLikeIntents.PERMISSION);
    }

    /**
     * type names the request being answered and is set true on both the success and the failure
     * intent; the failure intent carries no track Uri.
     */
    private void returnLikeUpdated(MusicLike like, String type) {
        Intent result = null;
        if (like != null) {
            result = new Intent(MusicLikeIntents.ACTION_LIKE_UPDATED, like.getMusicUri());
            result.putExtra(MusicLikeIntents.EXTRA_LIKED, like.isLiked());
            LogUtils.logD("returnLikeUpdated() - Sending ACTION_LIKE_UPDATED. Uri=" + like.getMusicUri().toString() + " IsLiked=" + like.isLiked());
        } else {
            LogUtils.logD("returnLikeUpdated() - Sending ACTION_LIKE_FAILED.");
            result = new Intent(MusicLikeIntents.ACTION_LIKE_FAILED);
        }
        result.putExtra(type, true);
        sendBroadcast(result, MusicLikeIntents.PERMISSION);
    }

    /**
     * The broadcast goes out even when like is null, as a bare intent holding only the Uri,
     * provided the query was not aborted. The extra chosen names the next action the user can
     * take: a liked track offers unlike, otherwise like. Album art is decoded to a Bitmap here, so
     * bytes that fail to decode go out as a null extra.
     */
    private void returnTrackInfoUpdated(MusicLike like, Uri musicUri) {
        Intent result = new Intent(MusicLikeIntents.ACTION_TRACK_INFO_UPDATED, musicUri);
        if (like != null) {
            result.putExtra(MusicLikeIntents.EXTRA_LIKE_BUNDLE, like.getBundle());
            result.putExtra(MusicLikeIntents.EXTRA_ARTIST, like.getArtist());
            result.putExtra(MusicLikeIntents.EXTRA_TITLE, like.getTitle());
            if (like.isLiked()) {
                result.putExtra(MusicLikeIntents.EXTRA_NEW_UNLIKE, true);
            } else {
                result.putExtra(MusicLikeIntents.EXTRA_NEW_LIKE, true);
            }
            byte[] albumArt = like.getAlbumArt();
            if (albumArt != null) {
                result.putExtra(MusicLikeIntents.EXTRA_ALBUMART,
                        BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length));
            }
        } else {
            LogUtils.logE("returnTrackInfoUpdated() - queryTrackInfo() returned null, MusicLike object not initialized, can't return info.");
        }
        // Only broadcast if the query has not been aborted meanwhile
        if (Boolean.TRUE.equals(mQueryList.get(musicUri))) {
            LogUtils.logD("returnTrackInfoUpdated() - Sending ACTION_TRACK_INFO_UPDATED. Uri=" + musicUri.toString());
            sendBroadcast(result, MusicLikeIntents.PERMISSION);
        }
    }

    /**
     * Looks up the row for the Uri string; no row, a null cursor or a read error all give false.
     * Example: a LIKE value of 1 gives true, 0 gives false.
     */
    private boolean queryLikeStatus(Uri uri) {
        boolean liked = false;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                MusicLikesTable.TABLE_NAME,
                QUERY_MUSIC_LIKE_PROJECTION,
                MusicLikesTable.MUSIC_URI_SELECTION,
                new String[] { uri.toString() },
                null, null, null
        );
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    liked = cursor.getLong(0) > 0;
                }
            } catch (SQLException e) {
                LogUtils.logE("checkLikeStatus -> failed: " + e.getMessage());
            } finally {
                cursor.close();
            }
        }
        return liked;
    }

    /**
     * Builds the like record for a track from the local table, or a fresh record, and fills in its
     * identity through a blocking metadata fetch only when no public id is stored. Returns null
     * when the Uri has no single file path, MediaStore has no row, or the fetch reports a
     * connection error. A record that already has a public id keeps its stored artist, title and
     * link, and nothing here writes the record back to the table.
     */
    private MusicLike queryTrackInfo(Uri musicUri) {
        MusicLike result = null;
        String publicId = null;
        if (musicUri != null && ensurePathExist(musicUri)) {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            result = MusicLike.queryByUri(db, musicUri.toString());
            if (result == null) {
                result = new MusicLike(musicUri);
            }
            // A stored record with neither artist nor title counts as unidentified; clearing its
            // public id forces the fetch below.
            if ((result.getArtist() == null) && (result.getTitle() == null)) {
                result.setPublicId("");
            }
            MusicInfo musicInfo = queryMusicFromMediaStore(musicUri);
            if (musicInfo == null) {
                LogUtils.logE("Can't find music info for:" + musicUri.toString());
                result = null;
            } else {
                publicId = result.getPublicId();
                if (TextUtils.isEmpty(publicId)) {
                    FetchMetaDataResult fetchMetaDataResult = fetchMetaData(musicInfo);
                    publicId = fetchMetaDataResult.publicId;
                    // A connection error yields null, which returnTrackInfoUpdated sends as an
                    // intent with no extras.
                    if (checkFetchPublicIdError(publicId)) {
                        result = null;
                    } else if (isMusicUnknown(publicId)) {
                        LogUtils.logE("Can't find PublicId for file: " + musicInfo.localPath);
                        result.setMusicUri(musicUri);
                        result.setAsKnown(false);
                        result.setArtist(musicInfo.artist);
                        result.setTitle(musicInfo.title);
                    } else {
                        // Known tracks take title, artist and cover art from the metadata answer
                        // rather than from MediaStore, and get a link built from the public id.
                        result.setMusicUri(musicUri);
                        result.setPublicId(publicId);
                        result.setLink(buildTrackIdLink(publicId));
                        result.setAsKnown(true);
                        result.setTitle(fetchMetaDataResult.title);
                        result.setArtist(fetchMetaDataResult.artist);
                        result.setAlbumArt(fetchMetaDataResult.coverArt);
                    }
                }
            }
        } else {
            LogUtils.logE("Can't find local path for uri:" + musicUri);
        }
        return result;
    }

    /**
     * True only when the content query returns exactly one row whose path column is non-empty;
     * zero rows, several rows or a null cursor give false.
     */
    private boolean ensurePathExist(Uri uri) {
        boolean result = false;
        Cursor cursor = getContentResolver().query(uri, QUERY_MUSIC_PATH_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (1 == cursor.getCount()) {
                    if (cursor.moveToFirst()) {
                        result = !TextUtils.isEmpty(cursor.getString(0));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Three cases, decided by the record passed in the extras bundle: if it is already liked,
     * nothing is sent; if an unlike is pending, it is cancelled locally with no network call;
     * otherwise a LikeAction runs. A missing bundle or a failed like returns null, which is
     * reported as ACTION_LIKE_FAILED, and since LikeAction cannot retry that failure is final.
     */
    private MusicLike performLike(Intent intent) {
        Bundle extras = intent.getBundleExtra(MusicLikeIntents.EXTRA_LIKE_BUNDLE);
        MusicLike like = null;
        if (extras != null) {
            like = new MusicLike(extras);
            if (like.isLiked()) {
                LogUtils.logD("User already liked: " + like.getMusicUri());
            } else if (like.isUpdateNeeded()) {
                LogUtils.logD("Revoke pending unlike request.");
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                revokePendingUnlikeAction(db, like);
            } else {
                //Action for making actual like is performed here. In case of success the returned MusicLike is non-null.
                String userComment = intent.getStringExtra(MusicLikeIntents.EXTRA_LIKE_COMMENT);
                Action likeAction = new LikeAction(like, userComment);
                if(!likeAction.perform()) {
                    like = null;
                }
            }
        }
        return like;
    }

    /**
     * Reads the record by the intent's data string rather than from an extras bundle, so only
     * tracks stored in the table can be unliked. Action.complete queues a failed unlike for retry
     * and reports it as success, so the reply is ACTION_LIKE_UPDATED with liked false; null comes
     * only from a missing row or from an action revoked before it failed.
     */
    private MusicLike performUnlike(Intent intent) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        MusicLike like = MusicLike.queryByUri(db, intent.getDataString());
        if (like != null) {
            if (!like.isLiked()) {
                LogUtils.logD("User already unliked: " + like.getMusicUri());
            } else {
                Action unlikeAction = new UnlikeAction(like);
                if (!unlikeAction.perform()) {
                    like = null;
                }
            }
        } else {
            like = null;
            LogUtils.logE("Can't find like status for: " + intent.getDataString());
        }
        return like;
    }

    /**
     * Only a stored row, with primary id above zero, can be revoked. The row is rewritten as liked
     * with no pending update, then any queued or current retry for that id is revoked so it does
     * not unlike the track later.
     */
    private void revokePendingUnlikeAction(SQLiteDatabase db, MusicLike like) {
        long id = like.getPrimaryId();
        if (id > 0) {
            like.setNeedUpdate(false);
            like.setLike(true);
            MusicLikesTable.insertOrUpdateMusicLikeWithValues(db, id, like.toContentValues());
            mPendingActionsQueue.revokeActionByMusicLikeId(id);
        }
    }

    /**
     * Both outcomes mean the file was checked but has no known identity, so the track is still
     * shown, as unknown.
     */
    private static boolean isMusicUnknown(String tracksId) {
        return FetchMetaDataResult.PUBLIC_ID_NOT_FOUND.equals(tracksId) ||
                FetchMetaDataResult.MUSIC_FILE_MISSING_OR_CORRUPTED.equals(tracksId);
    }

    /**
     * A connection failure is kept apart from the unknown outcomes because it gives no answer
     * about the track; queryTrackInfo then returns null.
     */
    private static boolean checkFetchPublicIdError(String tracksId) {
        return FetchMetaDataResult.FETCH_PUBLIC_ID_ERROR.equals(tracksId);
    }

    /**
     * Example: public id abc becomes the service URL followed by /track/abc.html.
     */
    private String buildTrackIdLink(String trackId) {
        return String.format("%s/track/%s.html", mServiceAvailability.getTrackIdServiceUrl(), trackId);
    }

    /**
     * Joins four parts with single spaces: the likes text, the title, the by text, and the artist,
     * or the unknown text when the artist is empty. A non-empty comment is added after a blank
     * line.
     */
    private String buildTrackMessage(MusicLike like, String userComment) {
        String result = String.format("%s %s %s %s",
                getString(R.string.music_fbi_likes_txt),
                like.getTitle(),
                getString(R.string.music_fbi_by_txt),
                TextUtils.isEmpty(like.getArtist()) ?
                        getString(R.string.music_fbi_unknown_txt) : like.getArtist());
        if (userComment != null && userComment.length() > 0) {
            result += "\n\n" + userComment;
        }
        return result;
    }

    /**
     * True once at least 60,000 ms have passed since the stored time. Example: a stored 1,000,000
     * and a current 1,060,000 give 1,000,000 >= 1,000,000, so a retry runs.
     */
    private boolean retryFailedUnLikeIsNeeded() {
        return System.currentTimeMillis() - RETRY_UNLIKE_FAILED_INTERVAL >= PreferenceStorage.getRetryUnlikeLastUpdateTime(this);
    }

    /**
     * Same check with the 24-hour gap: a stored time T is due again from T + 86,400,000 ms.
     */
    private boolean downloadTrackIdInfoAndMusicLikes() {
        return System.currentTimeMillis() - DOWNLOAD_TRACKID_AND_LIKES_INTERVAL >= PreferenceStorage.getTrackIdInfoAndMusicLikesLastUpdateTime(this);
    }

    /**
     * Listeners are detached so that neither the availability object nor the metadata singleton
     * calls back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        LogUtils.logI("MusicLikeService.onDestroy().");
        // unbind from the Facebook login manager
        mApplication.getFacebookLoginManager().unbind();
        if (mServiceAvailability != null) {
            mServiceAvailability.setOnChangeListener(null);
        }
        MetaDataCleanup.getInstance().setPublicIdListener(null);
        mApplication = null;
        super.onDestroy();
    }

    /*package*/ void fireAvailabilityChanged(boolean available) {
        // Sent sticky, so a receiver registered later still gets the latest availability value.
        LogUtils.logI("fireAvailabilityChanged(): available=" + available);
        Intent intent = new Intent(MusicLikeIntents.ACTION_AVAILABILITY_UPDATED);
        intent.putExtra(MusicLikeIntents.EXTRA_AVAILABILITY, available);
        sendStickyBroadcast(intent);
    }

    // --- MetaDataCleanup ---

    private static class FetchMetaDataResult {
        /**
         * These sentinel public ids come from the RESULT_STRING constants visible to this class;
         * queryTrackInfo compares the fetched id against them to tell errors and unknown tracks
         * apart from real ids.
         */
        static final String PUBLIC_ID_NOT_FOUND = RESULT_STRING_NOT_FOUND;
        static final String MUSIC_FILE_MISSING_OR_CORRUPTED = RESULT_STRING_INCORRECT_FILE;
        static final String FETCH_PUBLIC_ID_ERROR = RESULT_STRING_CONNECTION_FAILED;

        /**
         * Set true, under the object's lock, only by onReceiveMetaData; the wait loop checks it,
         * so an answer that arrives before wait starts is not missed.
         */
        boolean completed;
        // public_id, tracks_id
        String publicId;
        // Artist, contributing_artists
        String artist;
        // Title
        String title;
        // Cover art
        byte[] coverArt;

    }

    /**
     * Requests the meta data on the main thread and blocks the calling thread
     * until {@link #onReceiveMetaData} delivers the result.
     */
    private FetchMetaDataResult fetchMetaData(final MusicInfo musicInfo) {
        // Must run on the worker thread: it blocks until the main thread has run the posted lookup
        // and the listener has answered, so a call on the handler's own thread would never return.
        // The result is registered under its path before the post, so onReceiveMetaData can always
        // find it. An interrupt is logged and the wait resumes, so completion is the only way out.
        FetchMetaDataResult result = new FetchMetaDataResult();
        mPathToMetaDataMap.put(musicInfo.localPath, result);
        result.completed = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MetaDataCleanup.getInstance().getPublicId(MusicLikeService.this, musicInfo.localPath);
            }
        });
        synchronized (result) {
            while (!result.completed) {
                try {
                    result.wait();
                } catch (InterruptedException e) {
                    LogUtils.logE("fetchPublicId: interrupted!");
                }
            }
        }
        // The entry is removed once answered, so onReceiveMetaData ignores any later answer for
        // the same path.
        mPathToMetaDataMap.remove(musicInfo.localPath);
        return result;
    }

    @Override
    public void onReceiveMetaData(String localPath, String publicId,
            String artist, String title, byte[] coverArt) {
        // Answers for paths that no fetch is waiting on are dropped. Every field is written inside
        // the lock before notify, so the waiter sees them once it takes the lock again.
        FetchMetaDataResult result = mPathToMetaDataMap.get(localPath);
        if (result != null) {
            synchronized (result) {
                result.completed = true;
                result.publicId = publicId;
                result.artist = artist;
                result.title = title;
                result.coverArt = coverArt;
                result.notify();
            }
        }
    }

    /**
     * Try to unlike what we tried to unlike before and it failed.
     * @see Action#canRetry()
     */
    private void retryFailedUnlike() {
        // Reloads every stored row that is not liked into the queue, then performs only the first
        // queued action that is not revoked. The stored time is updated whatever the outcome,
        // which spaces attempts by RETRY_UNLIKE_FAILED_INTERVAL, and an attempt that fails again
        // is re-offered by Action.complete.
        LogUtils.logI("retryUnlike() started");
        initPendingActionsQueue();
        Action action = mPendingActionsQueue.poll();
        if (action != null && !action.isRevoked()) {
            action.perform();
        }
        PreferenceStorage.setRetryUnlikeLastUpdateTime(this);
        LogUtils.logI("retryUnlike() finished");
    }

    /**
     * Init APQ from DB content, only objects with like as false are added to the queue.
     */
    private void initPendingActionsQueue() {
        // Actions created here are flagged as retries; offering a row already in the queue
        // replaces its action without moving its place.
        MusicLike likeFromItem;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = MusicLikesTable.queryPendingLikes(db);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    likeFromItem = MusicLike.fromCursor(cursor);
                    if (likeFromItem != null && !likeFromItem.isLiked()) {
                        mPendingActionsQueue.offer(new UnlikeAction(likeFromItem, true));
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The intent is read first, since connectivity broadcasts carry their own extras:
     * no-connectivity gives false; otherwise network info from the extra or, failing that, from
     * the active network decides, with CONNECTED meaning available. When no network info is found
     * the previous availability is kept, which is why mServiceAvailability must already exist.
     */
    private final boolean isNetworkAvailable(Intent intent) {
        boolean result = false;
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            LogUtils.logI("isNetworkAvailable: EXTRA_NO_CONNECTIVITY found!");
        } else {
            NetworkInfo networkInfo;
            if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            } else {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = cm.getActiveNetworkInfo();
            }
            if (networkInfo == null) {
                LogUtils.logE("isNetworkAvailable: NetworkInfo not found.");
                result = mServiceAvailability.isNetworkAvailable();
            } else {
                LogUtils.logI("isNetworkAvailable: Network state connected: "
                        + String.valueOf(networkInfo.getState() == NetworkInfo.State.CONNECTED));
                result = networkInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return result;
    }

    /**
     * Returns null when the Uri is null, the query gives no cursor or there is no row; otherwise
     * the values follow MUSIC_QUERY_PROJECTION order.
     */
    private MusicInfo queryMusicFromMediaStore(Uri uri) {
        MusicInfo result = null;
        if (uri != null) {
            Cursor cursor = getContentResolver().query(uri, MUSIC_QUERY_PROJECTION, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = new MusicInfo(
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2)
                        );
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Read-only snapshot of one MediaStore row; localPath is also the key fetchMetaData uses in
     * mPathToMetaDataMap.
     */
    private static class MusicInfo {
        final String localPath;
        final String title;
        final String artist;

        MusicInfo(String localPath, String title, String artist) {
            this.localPath = localPath;
            this.title = title;
            this.artist = artist;
        }
    }

    /**
     * This queue keeps order of processing like and unlike actions.
     * The most recent action always overrides all earlier actions for a musicLike Id.
     */
    private static class PendingActionsQueue {
        /**
         * Keyed by MusicLike primary id. LinkedHashMap keeps insertion order, and putting an
         * existing key replaces its value without moving it. Example: offer A for id 5, B for id
         * 7, then C for id 5; the queue holds 5 then 7, with 5 mapped to C, so poll returns C
         * first.
         */
        private LinkedHashMap<Long, Action> backMap = new LinkedHashMap<Long, Action>();
        /**
         * The action last returned by poll; it is no longer in backMap, so revoke checks it
         * separately.
         */
        private Action current;

        /**
         * Add action to the queue.
         */
        public synchronized void offer(Action action) {
            // A null action is rejected at once, since its primary id is read below.
            if (action == null) {
                throw new NullPointerException("May not offer null element.");
            }
            LogUtils.logD(String.format("%s offered.", action));
            backMap.put(Long.valueOf(action.like.getPrimaryId()), action);
        }

        /**
         * Process next queued action. The next action is removed from the queue and becomes current.
         * @return the next action, or null if the queue is empty
         */
        public synchronized Action poll() {
            // Takes the oldest entry by insertion order; an empty queue sets current to null as
            // well.
            if (!backMap.isEmpty()) {
                Map.Entry<Long, Action> next = backMap.entrySet().iterator().next();
                current = backMap.remove(next.getKey());
            } else {
                current = null;
            }
            LogUtils.logD(String.format("%s polled.", current));
            return current;
        }

        /**
         * Remove (revoke) queued and current action by MusicLike.PrimaryId.
         * @param like MusicLike.PrimaryId
         */
        public synchronized void revokeActionByMusicLikeId(long like) {
            // When the current action matches, only it is revoked and backMap is left untouched;
            // otherwise the queued action for the id, if any, is removed and revoked.
            Action action;
            if ((current != null) && (current.like.getPrimaryId() == like)) {
                LogUtils.logD(String.format("current -> %s removed.", current));
                current.revoke();
                current = null;
            } else {
                action = backMap.remove(Long.valueOf(like));
                if (action != null) {
                    action.revoke();
                }
                LogUtils.logD(String.format("%s removed.", action));
            }
        }
    }

    /**
     * An unlike moves the row through two stored states: onPrepare marks it as needing an update,
     * and onComplete writes it as not liked, clearing the mark only on success. A row that is not
     * liked yet still needs an update is what performLike treats as a pending unlike.
     */
    private class UnlikeAction extends Action {
        public UnlikeAction(MusicLike like) {
            this(like, false);
        }

        public UnlikeAction(MusicLike like, boolean retry) {
            super(like, retry);
        }

        @Override
        protected void onPrepare() {
            // Skipped for a record already marked, such as a retry, so the table is not prepared
            // twice.
            if (!like.isUpdateNeeded()) {
                MusicLikesTable.prepareUnlike(mDbHelper.getWritableDatabase(), like.getMusicUri().toString());
                like.setNeedUpdate(true);
            }
        }

        @Override
        protected boolean onPerform() {
            boolean success = false;
            String linkValue = like.getLink();
            // With no link the like was made as a wall post; without a post id there is nothing to
            // remove, so the unlike counts as done.
            if (TextUtils.isEmpty(linkValue)) {
                String postId = like.getPostId();
                success = TextUtils.isEmpty(postId) ? true
                        : mFacebookRequestHelper.removePostFromWall(postId);
                LogUtils.logD("onPerform() - Removal of post from Facebook returned " + success);
            } else {
                success = mFacebookRequestHelper.performUnlikeLink(linkValue);
                LogUtils.logD("onPerform() - Removal of like link from Facebook returned " + success);
            }
            return success;
        }

        @Override
        protected void onComplete(boolean success) {
            // Liked is set false even on failure, so the track shows as unliked while the retry is
            // pending.
            long primaryId = like.getPrimaryId();
            if (success) {
                LogUtils.logD("onComplete() - Updating database after removal from Facebook");
                like.setNeedUpdate(false);
            }
            like.setLike(false);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            MusicLikesTable.insertOrUpdateMusicLikeWithValues(db, primaryId, like.toContentValues());
        }

        @Override
        public boolean canRetry() {
            // Always retryable, so Action.complete queues a failed unlike unless it has been
            // revoked.
            return true;
        }
    }

    /**
     * Not retryable: a failed like changes nothing in the table and is reported as failed.
     */
    private class LikeAction extends Action {
        private String userComment;
        public LikeAction(MusicLike like, String userComment) {
            super(like);
            this.userComment = userComment;
        }

        @Override
        protected void onPrepare() {}

        @Override
        protected boolean onPerform() {
            boolean success = false;
            // Unknown tracks have no link to like, so a text post built by buildTrackMessage is
            // sent instead; known tracks like the link along with the comment.
            if (like.isUnknown()) {
                success = mFacebookRequestHelper.postMessageToWall(like, buildTrackMessage(like, userComment));
                LogUtils.logD("onPerform() - Post created on Facebook returned " + success);
            } else {
                success = mFacebookRequestHelper.performLikeLink(like.getLink(), userComment);
                LogUtils.logD("onPerform() - Like link created on Facebook returned " + success);
            }
            return success;
        }

        @Override
        protected void onComplete(boolean success) {
            // Only success touches the table, so a failed like leaves the stored row as it was.
            if (success) {
                LogUtils.logD("onComplete() - Updating database after posting to Facebook");
                like.setLike(true);
                MusicLikesTable.insertOrUpdateMusicLikeWithValues(
                        mDbHelper.getWritableDatabase(),
                        like.getPrimaryId(),
                        like.toContentValues()
                );
            }
        }
    }

    /**
     * perform runs onPrepare, onPerform and onComplete in that order, and complete decides whether
     * a failure becomes a queued retry.
     */
    private abstract class Action {
        /**
         * Once set it is never cleared; a revoked action is skipped by retryFailedUnlike and is
         * not re-queued after a failure.
         */
        private AtomicBoolean revoked = new AtomicBoolean(false);
        protected final MusicLike like;
        protected boolean retry;

        public Action(MusicLike like) {
            this(like, false);
        }

        public Action(MusicLike like, boolean retry) {
            if (like == null) {
                throw new NullPointerException("like parameter may not be null.");
            }
            this.like = like;
            this.retry = retry;
        }

        /**
         * A retryable failure that was not revoked is queued and reported to the caller as
         * success. Example: an unlike whose network call fails returns true here, with the row
         * already written as not liked by onComplete.
         */
        private boolean complete(boolean success) {
            onComplete(success);
            if (!success && canRetry() && !isRevoked()) {
                LogUtils.logD(String.format("%s queued for retry.", this));
                success = true;
                mPendingActionsQueue.offer(this);
                this.retry = success;
            }
            return success;
        }

        /**
         * If a step throws, complete still runs with success false, so a retryable action is
         * queued before the exception is rethrown.
         */
        public boolean perform() {
            boolean success = false;
            try {
                onPrepare();
                success = onPerform();
            } catch (Throwable e) {
                complete(success);
                throw e;
            }
            return complete(success);
        }

        public void revoke() {
            this.revoked.set(true);
        }

        public boolean isRevoked() {
            return this.revoked.get();
        }

        public boolean canRetry() {
            return false;
        }

        protected abstract void onPrepare();
        protected abstract boolean onPerform();
        protected abstract void onComplete(boolean success);

        @Override
        public String toString() {
            return String.format("Action [#%d %s revoked=%b]",
                    Long.valueOf(like.getPrimaryId()), (like.isLiked() ? "like" : "unlike"), isRevoked());
        }
    }

}
