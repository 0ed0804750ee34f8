/*
 * Runs a fingerprint lookup for album and cover-art metadata against the web service and fills a
 * shared GNSearchResult with the outcome. formatXML reads client, user and option settings from
 * GNConfig and wraps a fingerprint query in an authenticated request. doPost sends that XML
 * through a blocking FpxWebService call, which gets this handler and the callback. postResult
 * stores the HTTP status and body, turns transport or parse failures into error codes on the
 * result, and otherwise parses the XML into one GNSearchResponse. parseResponses is the hook a
 * subclass overrides to parse a different reply shape.
 */
package com.ixdavan.mmid.MobileSDK;

import com.ixdavan.media.Base64Coder;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Results are written into the GNSearchResult passed in, so a caller reads status, errors and
 * responses from that object and not from a return value.
 */
class GNAlbumCoverArtPostHandler implements GNPostHandler {
    protected GNConfig config;
    /**
     * Raw response body as last passed to postResult; stays null until a response arrives.
     */
    protected String resultData;
    /**
     * Starts at -1, so it differs from every HTTP status until postResult runs.
     */
    protected int httpStatusCode;
    protected GNSearchResultReady resultReady;
    protected GNSearchResult result;
    private FPXCallback mCallback;

    GNAlbumCoverArtPostHandler(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, FPXCallback inCallback) {
        config = inConfig;
        resultData = null;
        httpStatusCode = -1;
        resultReady = inResultReady;
        result = inResult;
        mCallback = inCallback;
    }

    String getResultData() {
        return resultData;
    }

    @Override
    public String formatXML() {
        // userId comes from the protected property store, while the other auth values are plain
        // properties.
        String clientId = config.getProperty("clientId");
        String userId = config.getProtectedProperty("userId");
        String lang = config.getProperty("lang");
        String version = config.getProperty("version");

        // The result must already hold fingerprint data before the request is built, because the
        // query element is made from it.
        GNAssert.Assert((null != result), "result is null");
        GNAssert.Assert((null != result.getFingerprintData()), "fingerprint XML is null");

        String fingerprintData = result.getFingerprintData();
        GNFingerprintQueryElement fingerprint = null;

        // Fingerprint data that contains the marker string tested here is sent as a stream
        // fingerprint element; any other data is sent as a file fingerprint element.
        if (fingerprintData.indexOf("Philips") != -1) {
            fingerprint = new GNMIDStreamFingerprintQueryElement(fingerprintData);
        } else {
            fingerprint = new GNMIDFileFingerprintQueryElement(fingerprintData);
        }

        boolean isInlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");
        String coverArtSizePreference = config.getProperty("webservices.coverArtSizePreference");
        String preferredLinkSource = config.getProperty("preferredLinkSource");

        // The two literal true arguments always turn on the genre-cover fallback and extended link
        // options, whatever the config says.
        GNQuery query = new GNAlbumCoverFingerprintQuery(fingerprint, isInlineCoverArtEnabled, coverArtSizePreference,
                true, true, preferredLinkSource);
        return GNQuery.formatAuthQuery(clientId, userId, version, lang, query);
    }

    @Override
    public void doPost(String queryXML) {
        FpxWebService service = new FpxWebService(queryXML, true, config, this, mCallback);
        // The 60 timer is started before the blocking post and cancelled once the post returns, so
        // it covers only that call.
        service.setTimerAndWebservicesBlockingPost(60);
        service.webservicesBlockingPost();
        service.cancelTimer();
    }

    @Override
    public void postResult(String resultData, int httpStatusCode, String errorMessage) {
        this.resultData = resultData;
        this.httpStatusCode = httpStatusCode;

        // A 408 becomes a network failure and any other non-200 status a general web-service
        // failure; for example, a 500 with message "busy" gives WSFailure and the message
        // "webservices http status: 500 : busy".
        if (this.httpStatusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            result.setErrCode(GNResult.WSNetworkFailure);
            result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMessage);
        } else if (this.httpStatusCode != HttpURLConnection.HTTP_OK) {
            result.setErrCode(GNResult.WSFailure);
            result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMessage);
        } else { // 200 == this.httpStatusCode
            GNAssert.Assert(resultData != null, "resultData is null");
            // A null root means the body could not be parsed as XML, so the reply is reported as
            // an invalid data format and nothing is parsed.
            Node rootNode = GNDOM.parseDOM(this.resultData);

            if (null == rootNode) {
                result.setErrCode(GNResult.WSInvalidDataFormatFailure);
                result.setErrMessage("webservices xml can't be parsed");
            } else {
                this.parseResponses(rootNode);
            }
        }
    }

    /**
     * The subclass overrides this so postResult can reuse the same status and parse checks for a
     * different response layout.
     */
    protected void parseResponses(Node responsesNode) {
        this.parseAlbumCoverArtResponses(responsesNode);
    }

    protected void parseAlbumCoverArtResponses(Node responsesNode) {
        // Process RESPONSE element and verify the status is OK.
        // If OK, return the single RESPONSE child node.
        Object[] results = GNDOM.parseResponse(responsesNode);
        // The first three entries of the array from parseResponse are used, in order: status,
        // error message and RESPONSE node.
        String status = (String) results[0];
        String errorMsgStr = (String) results[1];
        Node responseNode = (Node) results[2];

        // NO_MATCH only sets a status code and leaves the error code and responses as they were;
        // ERROR sets an error code and message instead.
        if (status.equals("NO_MATCH")) {
            result.setStatusCode(GNResult.WSFingerprintSearchNoMatchStatus);
            return;
        } else if (status.equals("ERROR")) {
            result.setErrMessage("webservices error: " + errorMsgStr);
            result.setErrCode(GNResult.WSFailure);
            return;
        }

        // One ALBUM holding one TRACK is read here, so this path yields exactly one response.
        Node albumNode = GNDOM.singleChildNodeNamed(responseNode, "ALBUM");
        String gnid = GNDOM.singleChildNodeValue(albumNode, "GN_ID");
        String artist = GNDOM.singleChildNodeValue(albumNode, "ARTIST");
        String artistYomi = null, artistBetsumei = null;
        ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(albumNode, "ARTIST_PHONETIC");
        // Each phonetic node is checked by its DATASOURCE value; when two nodes share a source,
        // the later one wins, and nodes with other sources are ignored.
        for (Node node : artistPhoneticNodes) {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");

            if (dataSource.equals("aim-yomi"))
                artistYomi = GNDOM.getNodeValue(node);
            else if (dataSource.equals("aim-betsumei"))
                artistBetsumei = GNDOM.getNodeValue(node);
        }
        String albumTitle = GNDOM.singleChildNodeValue(albumNode, "TITLE");
        String albumTitleYomi = null;
        ArrayList<Node> albumTitlePhoneticNodes = GNDOM.childNodesNamed(albumNode, "TITLE_PHONETIC");
        for (Node node : albumTitlePhoneticNodes) {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");

            if (dataSource.equals("aim-yomi"))
                albumTitleYomi = GNDOM.getNodeValue(node);
        }
        String albumTrackCount = GNDOM.singleChildNodeValue(albumNode, "TRACK_COUNT");
        String genre = GNDOM.optionalSingleChildNodeValue(albumNode, "GENRE");
        String genreId = null;
        // GENRE is optional, and its ID attribute is read only when the element is present, so
        // genreId stays null without a genre.
        if (genre != null) {
            Node genreNode = GNDOM.singleChildNodeNamed(albumNode, "GENRE");
            genreId = GNDOM.attributeValue(genreNode, "ID");
        }
        String albumReleaseYear = GNDOM.optionalSingleChildNodeValue(albumNode, "DATE");
        GNLinkData[] albumLinkData = GNLinkData.parseLinkData(albumNode);

        Node trackNode = GNDOM.singleChildNodeNamed(albumNode, "TRACK");
        String trackNum = GNDOM.singleChildNodeValue(trackNode, "TRACK_NUM");
        String trackTitle = GNDOM.singleChildNodeValue(trackNode, "TITLE");
        String trackTitleYomi = null;
        ArrayList<Node> trackTitlePhoneticNodes = GNDOM.childNodesNamed(trackNode, "TITLE_PHONETIC");
        for (Node node : trackTitlePhoneticNodes) {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");

            if (dataSource.equals("aim-yomi"))
                trackTitleYomi = GNDOM.getNodeValue(node);
        }
        String trackArtist = GNDOM.optionalSingleChildNodeValue(trackNode, "ARTIST");
        // A track-level ARTIST replaces the album artist; the album phonetic values stay unless
        // the track gives its own phonetic nodes for the same source.
        if (trackArtist != null) {
            artist = trackArtist;
            ArrayList<Node> trackArtistPhoneticNodes = GNDOM.childNodesNamed(trackNode, "ARTIST_PHONETIC");
            for (Node node : trackArtistPhoneticNodes) {
                String dataSource = GNDOM.attributeValue(node, "DATASOURCE");

                if (dataSource.equals("aim-yomi"))
                    artistYomi = GNDOM.getNodeValue(node);
                else if (dataSource.equals("aim-betsumei"))
                    artistBetsumei = GNDOM.getNodeValue(node);
            }
        }
        // The config flag is read again here because the query asked for inline art only when it
        // was set.
        boolean isInlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");

        // unless there is exactly one album cover art data element, ignore
        // the cover art.
        if (isInlineCoverArtEnabled) {
            ArrayList<Node> nodes = GNDOM.childNodesNamed(albumNode, "DATA");
            // For example, a reply with zero or two DATA elements turns inline art off, so
            // coverArt stays null and no DATA attributes are read.
            if (nodes.size() != 1) {
                isInlineCoverArtEnabled = false;
            }
        }

        GNLinkData trackLinkData[] = GNLinkData.parseLinkData(trackNode);

        String coverArtSize = null;
        byte[] coverArtData = null;
        String mimeType = null;

        if (isInlineCoverArtEnabled) {
            Node dataNode = GNDOM.singleChildNodeNamed(albumNode, "DATA");
            String type = GNDOM.attributeValue(dataNode, "TYPE");
            coverArtSize = GNDOM.attributeValue(dataNode, "SIZE");
            mimeType = GNDOM.attributeValue(dataNode, "MIME_TYPE");
            String encoding = GNDOM.attributeValue(dataNode, "ENCODING");

            // Only COVERART or GENRE_COVERART data encoded as BASE64 is accepted before the
            // payload is decoded into bytes.
            GNAssert.Assert(type.equals("COVERART") || type.equals("GENRE_COVERART"),
                    "can't handle DATA TYPE other than COVERART or GENRE_COVERART");
            GNAssert.Assert(encoding.equals("BASE64"), "can't handle ENCODING other than BASE64");

            String base64Str = GNDOM.singleChildNodeValue(albumNode, "DATA");
            coverArtData = Base64Coder.decode(base64Str); // this can throw exception at run time...
        }

        GNCoverArt coverArt = null;
        if (isInlineCoverArtEnabled) {
            coverArt = new GNCoverArt(coverArtSize, coverArtData, mimeType);
        }
        // The status string from the reply goes into the response along with album, track,
        // cover-art and link data.
        GNSearchResponse oneResponse = new GNSearchResponse(status, albumTitle, albumTitleYomi, artist, artistYomi,
                artistBetsumei, trackTitle, trackTitleYomi, coverArt, gnid, albumReleaseYear, genre, genreId,
                albumLinkData, trackLinkData, albumTrackCount, trackNum);
        // The result gets a one-element array, replacing any responses it already held.
        result.setResponses(new GNSearchResponse[]{oneResponse});
    }
}
