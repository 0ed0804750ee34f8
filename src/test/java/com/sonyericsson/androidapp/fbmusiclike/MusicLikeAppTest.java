/*
 * Drives MainApp through the AppHost harness as the system and a music player would. setUp builds
 * the app and registers two tracks with the host; start signs a Facebook account in and reports
 * connectivity; send starts MusicLikeService with an intent and returns the broadcasts it
 * produced. The tests check replies by taking the last broadcast of a given action. They also
 * inspect state directly in the fb_music_likes table, in shared preferences and in the Facebook
 * class's recorded likes and wall posts. tearDown resets the database so rows written by one test
 * do not reach the next.
 */
package com.sonyericsson.androidapp.fbmusiclike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.facebook.android.Facebook;
import com.sonyericsson.androidapp.fbmusiclike.facebook.FBLoginManager;
import com.sonyericsson.androidapp.fbmusiclike.util.PreferenceStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import stubs.AppHost;
import testsupport.Support;

/** The app driven as the system and the music player drive it. */
@RunWith(RobolectricTestRunner.class)
public class MusicLikeAppTest {
    /**
     * Prefixes for the music player's intent actions and extras; each action or extra name used
     * below is appended to one of them.
     */
    private static final String ACTION = "com.sonyericsson.music.intent.action.";
    private static final String EXTRA = "com.sonyericsson.music.intent.extra.";
    /**
     * The page link carried by the known track's like bundle, which the tests expect to be liked
     * and unliked on Facebook.
     */
    private static final String LINK_440 = "http://trackid.musicinfo.example/track/TID440A.html";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;
    private MainApp app;
    private Uri known;
    private Uri unknown;

    @Before
    public void setUp() throws Exception {
        Support.resetSdk();
        Support.clearFacebook();
        host = new AppHost("24001");
        app = (MainApp) host.app;
        // The known track is added with placeholder metadata, title track01 and no artist, which
        // the lookup replaces; the unknown track keeps its own title and artist because nothing
        // matches it.
        known = host.addTrack(Support.sineWav(folder.getRoot(), 440, 25).getPath(), "track01", "");
        unknown = host.addTrack(Support.sineWav(folder.getRoot(), 523, 25).getPath(), "My Tune", "Me");
    }

    @After
    public void tearDown() throws Exception {
        Support.resetDatabase();
    }

    /**
     * Signs the Facebook account in first, then reports a connectivity change; tests that call it
     * expect the app to end up available.
     */
    private List<Intent> start() {
        host.facebookAccount(true);
        host.connectivityChanged();
        return host.newBroadcasts();
    }

    private List<Intent> send(String action, Uri uri, Bundle extras) {
        // Naming the service class makes this an explicit intent that reaches MusicLikeService
        // directly; runStartedServices runs the started work before the broadcasts are collected.
        Intent intent = new Intent(ACTION + action, uri).setClassName(app, "com.sonyericsson.androidapp.fbmusiclike.service.MusicLikeService");
        if (extras != null) {
            intent.putExtras(extras);
        }
        host.startService(intent);
        host.runStartedServices();
        return host.newBroadcasts();
    }

    /**
     * Returns the last broadcast with the action, or null when none matches; a later match
     * overwrites an earlier one, so a repeated reply yields the newest.
     */
    private static Intent last(List<Intent> broadcasts, String action) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if (i.getAction().equals(action)) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Asks the service for the track's info and fails the test if no TRACK_INFO_UPDATED broadcast
     * comes back.
     */
    private Bundle trackInfo(Uri uri) {
        Intent info = last(send("QUERY_TRACK_INFO", uri, null), ACTION + "TRACK_INFO_UPDATED");
        assertNotNull(info);
        return info.getExtras();
    }

    /**
     * Sends LIKE for the track named by the bundle's mMusicUri entry; false covers both a missing
     * LIKE_UPDATED broadcast and one reporting not liked.
     */
    private boolean like(Bundle likeBundle, String comment) {
        Bundle extras = new Bundle();
        extras.putBundle(EXTRA + "LIKE_BUNDLE", likeBundle);
        extras.putString(EXTRA + "LIKE_COMMENT", comment);
        Intent result = last(send("LIKE", Uri.parse(likeBundle.getString("mMusicUri")), extras), ACTION + "LIKE_UPDATED");
        return result != null && result.getBooleanExtra(EXTRA + "LIKED", false);
    }

    /**
     * Three-way answer: null when the action produced no LIKE_UPDATED broadcast, otherwise its
     * LIKED extra.
     */
    private Boolean liked(String action, Uri uri) {
        Intent result = last(send(action, uri, null), ACTION + "LIKE_UPDATED");
        return result == null ? null : result.getBooleanExtra(EXTRA + "LIKED", false);
    }

    private SQLiteDatabase db() {
        return app.getDatabase().getWritableDatabase();
    }

    /**
     * Reads the newest AVAILABILITY_UPDATED broadcast; if there is none, last returns null and
     * this call throws, failing the test.
     */
    private static boolean availability(List<Intent> broadcasts) {
        return last(broadcasts, ACTION + "AVAILABILITY_UPDATED").getBooleanExtra(EXTRA + "AVAILABILITY", false);
    }

    @Test
    public void startCreatesTheDatabaseAndLoginManagerWithPackagedResources() throws Exception {
        assertNotNull(app.getFacebookLoginManager().getFacebook());
        assertTrue(app.getFacebookLoginManager().isSemcFacebookEnabled());
        // The query only has to succeed; closing the cursor at once shows that the table exists.
        db().query("fb_music_likes", null, null, null, null, null, null).close();
        assertEquals("likes", app.getString(R.string.music_fbi_likes_txt));
        Properties config = new Properties();
        try (InputStream in = app.getResources().openRawResource(R.raw.config)) {
            config.load(in);
        }
        assertEquals("http://serviceinfo.musicinfo.example/trackid3/serviceinfo", config.getProperty("trackid_server"));

        // After onTerminate, the login manager taken beforehand no longer holds an access token
        // session.
        FBLoginManager loginManager = app.getFacebookLoginManager();
        app.onTerminate();
        assertFalse(loginManager.checkAccessTokenSession());
    }

    @Test
    public void availabilityFollowsAccountNetworkAndServiceInfo() {
        assertTrue(availability(start()));
        // Availability is also kept as a sticky broadcast, which registerReceiver with a null
        // receiver returns, and the service info has filled the TrackID preferences.
        Intent sticky = app.registerReceiver(null, new IntentFilter(ACTION + "AVAILABILITY_UPDATED"));
        assertTrue(sticky.getBooleanExtra(EXTRA + "AVAILABILITY", false));
        assertTrue(PreferenceStorage.getTrackIdServiceAllowed(app));
        assertEquals("http://trackid.musicinfo.example", PreferenceStorage.getTrackIdServiceUrl(app));

        // Losing the network makes the app unavailable; the next connectivity change, without that
        // extra, restores it.
        host.systemBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(availability(host.newBroadcasts()));
        host.connectivityChanged();
        assertTrue(availability(host.newBroadcasts()));

        // Removing the account after a like clears the session and every row of fb_music_likes, so
        // the track reads as not liked afterwards.
        assertTrue(like(trackInfo(unknown).getBundle(EXTRA + "LIKE_BUNDLE"), ""));
        host.facebookAccount(false);
        assertFalse(availability(host.newBroadcasts()));
        assertFalse(app.getFacebookLoginManager().getFacebook().isSessionValid());
        Cursor rows = db().query("fb_music_likes", null, null, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertEquals(Boolean.FALSE, liked("QUERY_LIKE", unknown));
    }

    @Test
    public void operatorWithoutTrackIdServiceIsUnavailable() {
        // With this SIM operator set before start, TrackID is not allowed and availability is
        // reported false.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("99999");
        List<Intent> broadcasts = start();
        assertFalse(availability(broadcasts));
        assertFalse(PreferenceStorage.getTrackIdServiceAllowed(app));
    }

    @Test
    public void knownTrackIsLikedAndUnlikedByItsTrackIdLink() {
        start();
        Bundle info = trackInfo(known);
        // The lookup replaces the placeholder metadata, supplies album art 16 pixels wide and
        // returns a like bundle pointing at LINK_440.
        assertEquals("The Sine Waves", info.getString(EXTRA + "ARTIST"));
        assertEquals("Concert Pitch", info.getString(EXTRA + "TITLE"));
        assertTrue(info.getBoolean(EXTRA + "NEW_LIKE"));
        assertEquals(16, ((Bitmap) info.getParcelable(EXTRA + "ALBUMART")).getWidth());
        Bundle likeBundle = info.getBundle(EXTRA + "LIKE_BUNDLE");
        assertEquals(LINK_440, likeBundle.getString("mLink"));

        // Liking marks the page liked on Facebook and switches this track's offer from NEW_LIKE to
        // NEW_UNLIKE, while the other track still offers NEW_LIKE.
        assertTrue(like(likeBundle, "great"));
        assertTrue(Facebook.getLikedPages().contains(LINK_440));
        assertEquals(Boolean.TRUE, liked("QUERY_LIKE", known));
        assertTrue(trackInfo(unknown).getBoolean(EXTRA + "NEW_LIKE"));
        assertTrue(trackInfo(known).getBoolean(EXTRA + "NEW_UNLIKE"));

        // The reply to UNLIKE carries NEW_UNLIKE true next to LIKED false, and the page is no
        // longer liked.
        List<Intent> unlike = send("UNLIKE", known, null);
        assertTrue(last(unlike, ACTION + "LIKE_UPDATED").getBooleanExtra(EXTRA + "NEW_UNLIKE", false));
        assertFalse(last(unlike, ACTION + "LIKE_UPDATED").getBooleanExtra(EXTRA + "LIKED", true));
        assertFalse(Facebook.getLikedPages().contains(LINK_440));
        assertEquals(Boolean.FALSE, liked("QUERY_LIKE", known));
    }

    @Test
    public void unknownTrackIsPostedToTheWallAndTheUnlikeDeletesThePost() throws Exception {
        start();
        // With no lookup match, the track keeps its own metadata, has no album art and gets a like
        // bundle of type status, which posts to the wall instead of liking a page.
        Bundle info = trackInfo(unknown);
        assertEquals("Me", info.getString(EXTRA + "ARTIST"));
        assertEquals("My Tune", info.getString(EXTRA + "TITLE"));
        assertNull(info.get(EXTRA + "ALBUMART"));
        assertEquals("status", info.getBundle(EXTRA + "LIKE_BUNDLE").getString("mLikeType"));

        assertTrue(like(info.getBundle(EXTRA + "LIKE_BUNDLE"), "Nice one"));
        // The wall text is "likes <title> by <artist>" followed by a blank line and the comment;
        // UNLIKE answers LIKED false and deletes that post.
        assertEquals(Arrays.asList("likes My Tune by Me\n\nNice one"), new ArrayList<String>(Facebook.getWallPosts().values()));
        assertEquals(Boolean.TRUE, liked("QUERY_LIKE", unknown));
        assertEquals(Boolean.FALSE, liked("UNLIKE", unknown));
        assertTrue(Facebook.getWallPosts().isEmpty());

        // This track is added with an empty artist and liked with a null comment, so the post
        // reads "likes Lost by Unknown artist" with no comment part.
        Uri noArtist = host.addTrack(folder.getRoot() + "/none.wav", "Lost", "");
        assertTrue(like(trackInfo(noArtist).getBundle(EXTRA + "LIKE_BUNDLE"), null));
        assertEquals("likes Lost by Unknown artist", Facebook.getWallPosts().values().iterator().next());
    }

    @Test
    public void repeatOfARunningQueryIsDroppedAbortSuppressesItAndALaterQueryIsAnswered() {
        start();
        Intent service = new Intent().setClassName(app, "com.sonyericsson.androidapp.fbmusiclike.service.MusicLikeService");
        Intent query = new Intent(service).setAction(ACTION + "QUERY_TRACK_INFO").setData(known);
        // Two identical queries started before the service runs yield a single TRACK_INFO_UPDATED
        // reply, because the repeat is dropped while the first is still running.
        host.startService(new Intent(query));
        host.startService(new Intent(query));
        host.runStartedServices();
        int answers = 0;
        for (Intent i : host.newBroadcasts()) {
            answers += i.getAction().equals(ACTION + "TRACK_INFO_UPDATED") ? 1 : 0;
        }
        assertEquals(1, answers);

        host.startService(new Intent(query));
        // An abort for the same URI, started after the query, suppresses its reply; the abort uses
        // its own action string, not one built from ACTION.
        host.startService(new Intent(service).setAction("com.sonyericsson.music.intent.action_ABORT_QUERY_TRACK_INFO").setData(known));
        host.runStartedServices();
        assertNull(last(host.newBroadcasts(), ACTION + "TRACK_INFO_UPDATED"));
        // A query with no URI gets no reply, yet a later query for the known track is answered and
        // its like still works, so neither the abort nor the empty query leaves the track blocked.
        assertNull(last(send("QUERY_TRACK_INFO", null, null), ACTION + "TRACK_INFO_UPDATED"));
        Bundle info = trackInfo(known);
        assertTrue(info.getBoolean(EXTRA + "NEW_LIKE"));
        assertTrue(like(info.getBundle(EXTRA + "LIKE_BUNDLE"), ""));
        assertTrue(trackInfo(known).getBoolean(EXTRA + "NEW_UNLIKE"));
    }

    @Test
    public void failedUnlikeStaysPendingAndIsRetriedAfterAMinute() {
        start();
        assertTrue(like(trackInfo(known).getBundle(EXTRA + "LIKE_BUNDLE"), ""));
        // With the token property set this way, UNLIKE answers not liked, yet the page stays liked
        // on Facebook and one row stays marked update_needed=1.
        System.setProperty("semcfacebook.token", "");
        assertEquals(Boolean.FALSE, liked("UNLIKE", known));
        assertTrue(Facebook.getLikedPages().contains(LINK_440));
        assertEquals(1, pendingUnlikes());

        // Right after the property is cleared, QUERY_LIKE does not retry yet. Moving
        // last-retry-unlike-time to 61 s ago, past the one-minute wait, lets the next QUERY_LIKE
        // retry the unlike and clear the pending row.
        System.clearProperty("semcfacebook.token");
        liked("QUERY_LIKE", known);
        assertTrue("retried within the minute", Facebook.getLikedPages().contains(LINK_440));
        app.getSharedPreferences("music-like", Context.MODE_PRIVATE).edit()
                .putLong("last-retry-unlike-time", System.currentTimeMillis() - 61 * 1000).commit();
        assertEquals(Boolean.FALSE, liked("QUERY_LIKE", known));
        assertFalse(Facebook.getLikedPages().contains(LINK_440));
        assertEquals(0, pendingUnlikes());
    }

    /**
     * Counts rows marked update_needed=1, which a failed unlike leaves behind and a successful
     * retry clears.
     */
    private int pendingUnlikes() {
        Cursor c = db().query("fb_music_likes", null, "update_needed=1", null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void dailySyncMergesTheLikesOnFacebookIntoTheTable() throws Exception {
        start();
        assertTrue(like(trackInfo(known).getBundle(EXTRA + "LIKE_BUNDLE"), ""));
        // The table gets TID660E as not liked and clean, and TID880O as not liked with
        // update_needed=1. Facebook is then cleared and given likes for TID660E, TID880O, TID999X
        // and a page outside the TrackID host.
        db().execSQL("INSERT INTO fb_music_likes (public_id, link, is_liked, update_needed, like_type) VALUES (?, ?, 0, 0, 'connection')",
                new Object[] {"TID660E", "http://trackid.musicinfo.example/track/TID660E.html"});
        db().execSQL("INSERT INTO fb_music_likes (music_uri, public_id, link, is_liked, update_needed, like_type) VALUES (?, ?, ?, 0, 1, 'connection')",
                new Object[] {"content://media/external/audio/media/9", "TID880O", "http://trackid.musicinfo.example/track/TID880O.html"});
        Support.clearFacebook();
        likeOnFacebook("http://trackid.musicinfo.example/track/TID660E.html");
        likeOnFacebook("http://trackid.musicinfo.example/track/TID880O.html");
        likeOnFacebook("http://trackid.musicinfo.example/track/TID999X.html");
        likeOnFacebook("http://elsewhere.example/page/1.html");

        // After a simulated day, QUERY_LIKE runs the sync. TID440A, no longer liked on Facebook,
        // drops to 0; TID660E takes Facebook's like; TID880O keeps 0 because its own change is
        // pending; TID999X ends with is_liked 0; the outside page, whose last path segment would
        // give id 1, gets no row.
        dayPasses();
        send("QUERY_LIKE", known, null);
        assertEquals("0", likedState("TID440A"));
        assertEquals("1", likedState("TID660E"));
        assertEquals("0", likedState("TID880O"));
        assertEquals("0", likedState("TID999X"));
        assertNull(likedState("1"));

        // With Facebook cleared again, the next day's sync takes TID660E back to 0.
        Support.clearFacebook();
        dayPasses();
        send("QUERY_LIKE", known, null);
        assertEquals("0", likedState("TID660E"));
    }

    /**
     * Sets the last TrackID query time to 25 h ago (25 × 60 × 60 × 1000 = 90,000,000 ms), more
     * than a day, so the next request syncs.
     */
    private void dayPasses() {
        app.getSharedPreferences("music-like", Context.MODE_PRIVATE).edit()
                .putLong("last-trackid-query-time", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit();
    }

    /**
     * Adds a like through a separate Facebook client with its own issued token rather than through
     * MainApp's login manager; the request must answer true.
     */
    private static void likeOnFacebook(String url) throws Exception {
        Facebook fb = new Facebook("other-app");
        fb.setAccessToken(Facebook.issueToken("other-app"));
        Bundle params = new Bundle();
        params.putString("method", "connections.add");
        params.putString("url", url);
        assertEquals("true", fb.request(null, params, "GET"));
    }

    /**
     * Returns the is_liked column as text for the row with this public id, or null when no row has
     * it; the cursor is closed on both paths.
     */
    private String likedState(String publicId) {
        Cursor c = db().query("fb_music_likes", new String[] {"is_liked"}, "public_id=?", new String[] {publicId}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void tokenFacebookDidNotIssueFailsTheLikeAndIsCleared() {
        // Set before start: the LIKE then fails with a LIKE_FAILED broadcast that offers NEW_LIKE
        // again, an INVALID_TOKEN broadcast, an invalidated session and no wall post.
        System.setProperty("semcfacebook.token", "a-token-facebook-never-issued");
        start();
        Bundle likeBundle = trackInfo(unknown).getBundle(EXTRA + "LIKE_BUNDLE");
        Bundle extras = new Bundle();
        extras.putBundle(EXTRA + "LIKE_BUNDLE", likeBundle);
        List<Intent> broadcasts = send("LIKE", unknown, extras);
        assertTrue(last(broadcasts, ACTION + "LIKE_FAILED").getBooleanExtra(EXTRA + "NEW_LIKE", false));
        assertNotNull(last(broadcasts, "com.sonyericsson.facebook.intent.action.INVALID_TOKEN"));
        assertFalse(app.getFacebookLoginManager().getFacebook().isSessionValid());
        assertTrue(Facebook.getWallPosts().isEmpty());
    }

    @Test
    public void permissionRequestComesBackWithTheAppsPermissions() {
        // The returned list starts with the requested permission and appends the app's own, in
        // this order.
        assertEquals(Arrays.asList("email", "publish_stream", "user_likes"),
                host.requestPermissions(new ArrayList<String>(Arrays.asList("email"))));
    }
}
