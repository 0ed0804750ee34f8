package com.sonyericsson.androidapp.fbmusiclike.datatypes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.androidapp.fbmusiclike.database.tables.MusicLikesTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To store information about a music like state of a music item on Facebook
 */
public class MusicLike {
    /**
     * Integer values written to is_liked; fromCursor treats only 1 as liked.
     */
    private static final int STATE_UNLIKE = 0;
    private static final int STATE_LIKE = 1;

    /**
     * 0 means the entry has no stored row yet; insertOrUpdateMusicLikeWithValues inserts on 0.
     */
    private long mId = 0;
    private Uri mMusicUri;
    private String mPublicId;
    private String mPostId;
    private String mType;
    private String mLink;
    private boolean mIsLiked = false;
    /**
     * Held as a long to mirror the INTEGER column; any value above 0 counts as needing an update.
     */
    private long mIsUpdateNeeded = 0;
    private String mLikeType;
    private String mTitle;
    private String mArtist;
    private byte[] mAlbumArt;


    /**
     * Constructor
     */
    public MusicLike(Uri uri) {
        mMusicUri = uri;
    }

    /**
     * Constructor used for deserialization.
     *
     * @param input Bundle to load data to mMusicLike
     */
    public MusicLike(Bundle input) {
        // Keys must match getBundle exactly; a missing numeric or boolean key reads as 0 or false.
        mId = input.getLong("mId");
        mMusicUri = Uri.parse(input.getString("mMusicUri"));
        mPublicId = input.getString("mPublicId");
        mPostId = input.getString("mPostId");
        mType = input.getString("mType");
        mLink = input.getString("mLink");
        mIsLiked = input.getBoolean("mIsLiked");
        mIsUpdateNeeded = input.getLong("mIsUpdateNeeded");
        mLikeType = input.getString("mLikeType");
        mArtist = input.getString("mArtist");
        mTitle = input.getString("mTitle");
        mAlbumArt = input.getByteArray("mAlbumArt");
    }

    /**
     * Serialize the MusicLike to a Bundle.
     * @return Bundle representing the MusicLike
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("mId", mId);
        // Requires a non-null music uri; an entry built by fromJson has none until setMusicUri is
        // called.
        bundle.putString("mMusicUri", mMusicUri.toString());
        bundle.putString("mPublicId", mPublicId);
        bundle.putString("mPostId", mPostId);
        bundle.putString("mType", mType);
        bundle.putString("mLink", mLink);
        bundle.putBoolean("mIsLiked", mIsLiked);
        bundle.putLong("mIsUpdateNeeded", mIsUpdateNeeded);
        bundle.putString("mLikeType", mLikeType);
        bundle.putString("mArtist", mArtist);
        bundle.putString("mTitle", mTitle);
        bundle.putByteArray("mAlbumArt", mAlbumArt);
        return bundle;
    }

    /**
     * Primary id from the music likes table.
     *
     * @return the Primary id
     */
    public final long getPrimaryId() {
        return mId;
    }

    /**
     * Primary id from the music table
     *
     * @param id the id
     */
    public void setPrimaryId(long id) {
        mId = id;
    }

    /**
     * Uri pointing to the corresponding music item for the music like entry.
     *
     * @return the music uri
     */
    public final Uri getMusicUri() {
        return mMusicUri;
    }

    /**
     * Uri pointing to the corresponding music item for the music like entry
     *
     * @param uri music uri
     */
    public void setMusicUri(Uri uri) {
        mMusicUri = uri;
    }

    /**
     * The Id of the post on Facebook, if the music was recognized.
     *
     * @return public id
     */
    public String getPublicId() {
        return mPublicId;
    }

    /**
     * The Id of the post on Facebook, if the music was recognized
     *
     * @param publicId public id
     */
    public void setPublicId(String publicId) {
        mPublicId = publicId;
    }

    /**
     * The post_id of the status posted on Facebook, if the music was not recognized and there is a status to be liked.
     *
     * @return The Post id
     */
    public String getPostId() {
        return mPostId;
    }

    /**
     * The post_id of the status posted on Facebook, if the music was not recognized and there is a status to be liked.
     *
     * @param postId
     */
    public void setPostId(String postId) {
        mPostId = postId;
    }

    /**
     * Set the type of this Facebook resource, for example music.song, music.album, etc.
     *
     * @param type The type.
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Returned Facebook resource, for example music.song, music.album, etc.
     *
     * @return The type.
     */
    public String getType() {
        return mType;
    }

    /**
     * The music's link on Facebook, if the music was recognized.
     *
     * @return the link
     */
    public String getLink() {
        return mLink;
    }

    /**
     * The music's link on Facebook, if the music was recognized.
     *
     * @param link the link
     */
    public void setLink(String link) {
        mLink = link;
    }

    /**
     * The music like state
     *
     * @return like state
     */
    public boolean isLiked() {
        return mIsLiked;
    }

    /**
     * The music like state
     *
     * @param like
     */
    public void setLike(boolean like) {
        mIsLiked = like;
    }

    /**
     * The music update flag
     *
     * @return update needed flag
     */
    public boolean isUpdateNeeded() {
        return mIsUpdateNeeded > 0;
    }

    /**
     * The music update flag
     *
     * @param update
     */
    public void setNeedUpdate(boolean update) {
        mIsUpdateNeeded = update ? 1 : 0;
    }

    /**
     * True if we know that this music item is known on Facebook.
     * @param known
     */
    public void setAsKnown(boolean known) {
        // false marks the item as unknown ("status"), not unset. When the like type was never set,
        // it is neither known nor unknown.
        mLikeType = known ? MusicLikesTable.LIKE_TYPE_KNOWN : MusicLikesTable.LIKE_TYPE_UNKNOWN;
    }

    /**
     * True if we don't know whether the music is known on Facebook or not.
     * @return
     */
    public boolean isUnknown() {
        // Stays false when the like type was never set, so unset entries are not treated as
        // unknown.
        return (null != mLikeType && MusicLikesTable.LIKE_TYPE_UNKNOWN.equals(mLikeType));
    }

    /**
     * Set Artist for this item. May be null if the item is deemed unknown.
     * @param artist
     */
    public void setArtist(String artist) {
        mArtist = artist;
    }

    /**
     * Retrieve Artist for this item. May be null if the item is deemed unknown.
     * @return Artist
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     * Set Title for this item. May be null if the item is deemed unknown.
     * @param title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Retrieve Title for this item. May be null if the item is deemed unknown.
     * @return Title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set Album art for this item. May be null if the item is deemed unknown.
     * @param albumArt
     */
    public void setAlbumArt(byte[] albumArt) {
        // Stores a copy so later changes to the caller's array do not reach this object. Null is
        // ignored, so this setter cannot clear existing art.
        if (null != albumArt) {
            mAlbumArt = new byte[albumArt.length];
            System.arraycopy(albumArt, 0, mAlbumArt, 0, albumArt.length);
        }
    }

    /**
     * Retrieve Album art for this item. May be null if the item is deemed unknown.
     * @return MusicLike.copy
     */
    public byte[] getAlbumArt() {
        // Returns a copy so callers cannot alter the stored art.
        byte[] albumArt = (null == mAlbumArt) ? null : new byte[mAlbumArt.length];
        if (null != albumArt) {
            System.arraycopy(mAlbumArt, 0, albumArt, 0, mAlbumArt.length);
        }
        return albumArt;
    }

    /**
     * Creates a new MusicLike object from a JSONObject.
     * @param postObj Json for the Music Like
     * @return
     * @throws org.json.JSONException
     */
    public static MusicLike fromJson(JSONObject postObj) throws JSONException {
        // page_url is required; getString throws JSONException when it is absent.
        final String link = postObj.getString("page_url");
        // The cast picks the Uri constructor; a bare null would match both constructors.
        final MusicLike musicLike = new MusicLike((Uri) null);
        musicLike.setLink(link);

        // For a last path segment "abc.html", the public id becomes "abc"; a segment without
        // ".html" is kept whole. A segment that is only ".html" splits into an empty array and
        // leaves the public id null.
        final String id = Uri.parse(link).getLastPathSegment();
        if (!TextUtils.isEmpty(id)) {
            final String[] ids = id.split("\\.html"); // removes ".html" part.
            if (null != ids && ids.length > 0) {
                musicLike.setPublicId(ids[0]);
            }
        }

        // id and type are optional and stay null when absent.
        if (postObj.has("id")) {
            musicLike.setPostId(postObj.getString("id"));
        }

        if (postObj.has("type")) {
            musicLike.setType(postObj.getString("type"));
        }

        return musicLike;
    }

    /**
     * Transform musiclike into content values
     * @return
     */
    public ContentValues toContentValues() {
        // Like, link, public id and update are always written, with null values stored as NULL.
        // The remaining fields are written only when set, so an update from a partial entry leaves
        // those stored columns untouched. The capacity of 10 is only a size hint.
        final ContentValues cv = new ContentValues(10);
        cv.put(MusicLikesTable.LIKE, mIsLiked ? STATE_LIKE : STATE_UNLIKE);
        cv.put(MusicLikesTable.LINK, mLink);
        cv.put(MusicLikesTable.PUBLIC_ID, mPublicId);
        cv.put(MusicLikesTable.UPDATE, mIsUpdateNeeded);

        if (null != mMusicUri) {
            cv.put(MusicLikesTable.MUSIC_URI, mMusicUri.toString());
        }
        if (null != mPostId) {
            cv.put(MusicLikesTable.POST_ID, mPostId);
        }
        if (null != mType) {
            cv.put(MusicLikesTable.TYPE, mType);
        }
        if (null != mLikeType) {
            cv.put(MusicLikesTable.LIKE_TYPE, mLikeType);
        }
        if (null != mTitle) {
            cv.put(MusicLikesTable.TITLE, mTitle);
        }
        if (null != mArtist) {
            cv.put(MusicLikesTable.ARTIST, mArtist);
        }
        if(null != mAlbumArt) {
            cv.put(MusicLikesTable.ALBUM_ART, mAlbumArt);
        }
        return cv;
    }

    /**
     * Load MusicLike for a specific musicUri.
     * @param db
     * @param musicUri
     * @return
     */
    public static MusicLike queryByUri(SQLiteDatabase db, String musicUri) {
        // String.valueOf turns a null uri into the text "null", which is then matched literally.
        final Cursor cursor = db.query(MusicLikesTable.TABLE_NAME,
                null,
                MusicLikesTable.MUSIC_URI_SELECTION,
                new String[]{String.valueOf(musicUri)},
                null, null, null);
        try {
            if(null != cursor) {
                // Returns the first matching row only, or null when none matches.
                while(cursor.moveToNext()) {
                    return fromCursor(cursor);
                }
            }
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Create music like from cursor.
     * @param cursor
     * @return
     */
    public static MusicLike fromCursor(Cursor cursor) {
        // The cursor must already sit on a row and contain every table column;
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing one. A null cursor
        // gives null.
        final MusicLike musicLike;

        if (null != cursor) {
            final int idIndex = cursor.getColumnIndexOrThrow(MusicLikesTable._ID);
            final int musicUriIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.MUSIC_URI);
            final int publicIdIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.PUBLIC_ID);
            final int postIdIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.POST_ID);
            final int typeIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.TYPE);
            final int linkIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.LINK);
            final int likeIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.LIKE);
            final int updateIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.UPDATE);
            final int liketypeIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.LIKE_TYPE);
            final int titleIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.TITLE);
            final int artistIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.ARTIST);
            final int albumArtIndex = cursor.getColumnIndexOrThrow(MusicLikesTable.ALBUM_ART);

            musicLike = new MusicLike((Uri)null);
            musicLike.mId = cursor.getLong(idIndex);
            musicLike.mMusicUri = Uri.parse(cursor.getString(musicUriIndex));
            musicLike.mPublicId = cursor.getString(publicIdIndex);
            musicLike.mPostId = cursor.getString(postIdIndex);
            musicLike.mType = cursor.getString(typeIndex);
            musicLike.mLink = cursor.getString(linkIndex);
            // Only exactly 1 counts as liked.
            musicLike.mIsLiked = STATE_LIKE == cursor.getInt(likeIndex);
            musicLike.mIsUpdateNeeded = cursor.getLong(updateIndex);
            musicLike.mLikeType = cursor.getString(liketypeIndex);
            musicLike.mTitle = cursor.getString(titleIndex);
            musicLike.mArtist = cursor.getString(artistIndex);
            musicLike.mAlbumArt = cursor.getBlob(albumArtIndex);
        } else {
            musicLike = null;
        }
        return musicLike;
    }
}
