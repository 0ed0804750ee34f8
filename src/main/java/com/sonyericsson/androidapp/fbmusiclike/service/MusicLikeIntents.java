package com.sonyericsson.androidapp.fbmusiclike.service;

/**
 * Music Like intent definition.
 */
interface MusicLikeIntents {

    /**
     * MusicLikeReceiver or any component that talks to the
     * MusicLikeService must hold this permission.
     */
    public static final String PERMISSION = "com.sonyericsson.permission.MUSIC_LIKE";

    /**
     * Intent to query like state. <broadcast message> fields Must contain:
     * {@link EXTRA_ARTIST} and {@link EXTRA_TITLE}. May contain:
     * {@link EXTRA_ALBUMART}.
     */
    public static final String ACTION_QUERY_LIKE =
            "com.sonyericsson.music.intent.action.QUERY_LIKE";

    /**
     * Intent to query track information. A track has track id. <broadcast
     * message> fields Must contain:{@link EXTRA_ARTIST} and
     * {@link EXTRA_TITLE}. May Contain:{@link EXTRA_ALBUMART}.
     */
    public static final String ACTION_QUERY_TRACK_INFO =
            "com.sonyericsson.music.intent.action.QUERY_TRACK_INFO";

    /**
     * Intent to abort an ongoing track info query.
     */
    public static final String ACTION_ABORT_QUERY_TRACK_INFO =
            "com.sonyericsson.music.intent.action_ABORT_QUERY_TRACK_INFO";

    /**
     * Intent to issue like. <broadcast message> fields Must contain:
     * {@link EXTRA_ARTIST}, {@link EXTRA_TITLE}. May Contain:
     * {@link EXTRA_ALBUMART}, {@link EXTRA_LIKE_COMMENT}.
     */
    public static final String ACTION_LIKE =
            "com.sonyericsson.music.intent.action.LIKE";

    /**
     * Intent to issue unlike. <broadcast message> fields Must contain:
     * {@link EXTRA_ARTIST}, {@link EXTRA_TITLE}.
     */
    public static final String ACTION_UNLIKE =
            "com.sonyericsson.music.intent.action.UNLIKE";

    /**
     * Intent to send availability change. <broadcast message> fields Contains:
     * {@link EXTRA_AVAILABILITY} with a boolean value. If found and if its
     * value is true, it means music like function is available. If found and if
     * its value is false, it means music like function is in-available. If not
     * found it means availability can not be determined.
     */
    public static final String ACTION_AVAILABILITY_UPDATED =
            "com.sonyericsson.music.intent.action.AVAILABILITY_UPDATED";

    /**
     * Status about track information. <broadcast message> fields Contains:
     * {@link EXTRA_ARTIST}, {@link EXTRA_TITLE}, {@link EXTRA_LIKED}. May
     * contains: {@link EXTRA_ALBUMART}, {@link EXTRA_LIKE_COMMENT}. If
     * EXTRA_LIKED is true, the device has Facebook like on this song. If false,
     * the device has not got Facebook like on this song.
     */
    public static final String ACTION_TRACK_INFO_UPDATED =
            "com.sonyericsson.music.intent.action.TRACK_INFO_UPDATED";

    /**
     * Intent to notify that a Facebook like command is completed.
     * <broadcast message> fields Contains: {@link EXTRA_ARTIST},
     * {@link EXTRA_TITLE}, {@link EXTRA_LIKED}. May contains:
     * {@link EXTRA_ALBUMART}, {@link EXTRA_LIKE_COMMENT}. If the EXTRA_LIKED
     * is true, the trackinfo in the intent has a like on this song. If false,
     * the trackinfo in the intent is unliked.
     */
    public static final String ACTION_LIKE_UPDATED =
            "com.sonyericsson.music.intent.action.LIKE_UPDATED";

    /**
     * Intent to notify that a Facebook like command failed.
     * <broadcast message> fields Contains: {@link EXTRA_ARTIST},
     * {@link EXTRA_TITLE}, {@link EXTRA_LIKED}. May contains:
     * {@link EXTRA_ALBUMART}, {@link EXTRA_LIKE_COMMENT}. If the EXTRA_LIKED
     * is true, the trackinfo in the intent has a like on this song. If false,
     * the trackinfo in the intent is unliked.
     */
    public static final String ACTION_LIKE_FAILED =
            "com.sonyericsson.music.intent.action.LIKE_FAILED";

    /**
     * Intent extra field. If ACTION_AVAILABILITY_UPDATED is received AND this
     * field is true, music like is available. If False, music like is
     * in-available.
     */
    public static final String EXTRA_AVAILABILITY =
            "com.sonyericsson.music.intent.extra.AVAILABILITY";

    /**
     * Bundle field containing information to support transfering LikeInfo. And
     * what string to use in like comments.
     */
    public static final String EXTRA_LIKE_BUNDLE =
            "com.sonyericsson.music.intent.extra.LIKE_BUNDLE";

    /**
     * Intent extra field. True if a like was added to a track. To be used in by
     * MusicPlugins that might like a track.
     */
    public static final String EXTRA_NEW_LIKE =
            "com.sonyericsson.music.intent.extra.NEW_LIKE";

    /**
     * Intent extra field. True if a like was removed from a track. To be used
     * by MusicPlugins that might like a track.
     */
    public static final String EXTRA_NEW_UNLIKE =
            "com.sonyericsson.music.intent.extra.NEW_UNLIKE";

    /**
     * Intent extra field. Stores the comment/status post in a like action. To
     * be used by MusicPlugins that might like a track.
     */
    public static final String EXTRA_LIKE_COMMENT =
            "com.sonyericsson.music.intent.extra.LIKE_COMMENT";

    /**
     * Intent extra field holding the artist.
     */
    public static final String EXTRA_ARTIST =
            "com.sonyericsson.music.intent.extra.ARTIST";

    /**
     * Intent extra field holding the title.
     */
    public static final String EXTRA_TITLE =
            "com.sonyericsson.music.intent.extra.TITLE";

    /**
     * Intent extra field holding the like state.
     */
    public static final String EXTRA_LIKED =
            "com.sonyericsson.music.intent.extra.LIKED";

    /**
     * Intent extra field holding the album art.
     */
    public static final String EXTRA_ALBUMART =
            "com.sonyericsson.music.intent.extra.ALBUMART";
}
