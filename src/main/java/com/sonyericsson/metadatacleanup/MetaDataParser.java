/*
 * Reads the metadata reply's XML as SAX events. It takes the public id from the track element's
 * publicid attribute, the cover art address from coverart's href, and the text inside artist and
 * track elements. When the document ends it downloads the cover art, signed with the owning
 * HttpWorker's header, and reports the lookup through MetaDataCleanup.sendResult. It runs inside
 * HttpWorker's parse call, so all of this happens on that task's background thread.
 */
package com.sonyericsson.metadatacleanup;

import android.os.Build;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MetaDataParser extends DefaultHandler {

    private static final String TITLE_TAG = "track";

    private static final String PUBLIC_ID_ATTRIBUTE = "publicid";

    private static final String COVER_ART_URI_ATTRIBUTE = "href";

    private static final String ARTIST_TAG = "artist";

    private static final String COVER_ART_TAG = "coverart";

    private String mPublicId;

    private HttpWorker mHttpWorker;

    private String mCoverArtUri;

    /**
     * Local name of the element most recently opened, or empty after any element ends; characters
     * uses it to decide where text goes.
     */
    private String mCurrentTag;

    private String mArtistName = null;

    private String mTrackName = null;

    public MetaDataParser(HttpWorker worker) {
        mHttpWorker = worker;
    }

    /**
     * Only the public id is cleared here; the other fields start out null when the parser is
     * constructed.
     */
    public final void startDocument() throws SAXException {
        mPublicId = null;
    }

    public void characters(char ch[], int start, int length)
    throws SAXException {
        // The text of an element may come in several chunks, such as one for an escaped entity:
        // each is added to those before it.
        if (mCurrentTag.equals(ARTIST_TAG)) {
            // For "A &amp; B" a parser may deliver "A ", "&" and " B", which join to "A & B".
            mArtistName = (mArtistName == null ? "" : mArtistName) + new String(ch,start,length);
        } else if (mCurrentTag.equals(TITLE_TAG)) {
            mTrackName = (mTrackName == null ? "" : mTrackName) + new String(ch,start,length);
        }
        super.characters(ch, start, length);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Text after an element's end is not its text.
        mCurrentTag = "";
    }

    public void endDocument() throws SAXException {
        Log.d(MetaDataCleanup.TAG,"mPublicId received as " + mPublicId);

        byte[] coverArt = null;
        // An empty href skips the download, and a failed download leaves coverArt null; in both
        // cases the result is still sent.
        if ( mCoverArtUri != null && (mCoverArtUri.length() > 0) ) {
            coverArt = getCoverArt(mCoverArtUri);
        }

        // A missing publicid, or one of only spaces, is reported as not found, and the artist,
        // track name and cover art are dropped.
        if (mPublicId == null || mPublicId.trim().equals("")) {
            MetaDataCleanup.getInstance().sendResult(mHttpWorker.mFileName, MetaDataPublicIdListener.RESULT_STRING_NOT_FOUND, null, null, null);
        }
        else {
            MetaDataCleanup.getInstance().sendResult(mHttpWorker.mFileName, mPublicId, mArtistName, mTrackName, coverArt);
        }

        mPublicId = null;
    }

    /**
     * localName is filled in because HttpWorker made the parser factory namespace-aware.
     */
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        mCurrentTag = localName;
        if (localName.equals(TITLE_TAG)) {
            mPublicId = atts.getValue(PUBLIC_ID_ATTRIBUTE);
        } else if (localName.equals(COVER_ART_TAG)) {
            mCoverArtUri = atts.getValue(COVER_ART_URI_ATTRIBUTE);
        }
    }

    /**
     * Uses the same 15 s timeouts as the query and a new authorization header from the worker. It
     * returns the body bytes only for status 200, and null for any other status or a caught
     * exception.
     */
    private byte[] getCoverArt(String url) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, HttpWorker.TIME_OUT);
        HttpConnectionParams.setConnectionTimeout(params, HttpWorker.TIME_OUT);

        HttpClient httpClient = new DefaultHttpClient(params);

        HttpGet httpMethod = new HttpGet(url);
        httpMethod.addHeader(mHttpWorker.createAuthHeader());
        httpMethod.addHeader("User-agent", Build.MANUFACTURER + Build.MODEL + "/" + Build.DISPLAY);
        try {
            HttpResponse httpResp = httpClient.execute(httpMethod);
            StatusLine statusLine = httpResp.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            Log.d(MetaDataCleanup.TAG,"Downloading cover art from TrackID statuscode: " + statusCode);

            // An error reply's body is no cover art.
            if (statusCode == HttpStatus.SC_OK) {
                return EntityUtils.toByteArray(httpResp.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return with the body bytes.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

}
