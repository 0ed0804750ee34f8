/*
 * Fetches album metadata by an ID instead of by fingerprint, reusing the posting and HTTP status
 * handling of the cover-art handler. formatXML builds an authenticated album fetch query from
 * config settings and the stored ID. The inherited postResult calls the overridden parseResponses,
 * which turns every TRACK of every ALBUM in the reply into its own GNSearchResponse. The reply
 * status is stored in a field before any tracks are parsed, because parseTrack reads it from
 * there.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class GNAlbumFetchFromIDPostHandler extends GNAlbumCoverArtPostHandler {
    /**
     * Set only after a reply that is not NO_MATCH or ERROR; parseTrack copies it into each
     * response.
     */
    private String status;
    private String gnId;

    GNAlbumFetchFromIDPostHandler(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, FPXCallback inCallback, String inGnId) {
        super(inConfig, inResultReady, inResult, inCallback);
        gnId = inGnId;
    }

    @Override
    public String formatXML() {
        String clientId = config.getProperty("clientId");
        String userId = config.getProtectedProperty("userId");
        String lang = config.getProperty("lang");
        String version = config.getProperty("version");

        // Unlike the fingerprint handler, no fingerprint data is needed here; only the result
        // object must exist.
        GNAssert.Assert((null != result), "result is null");

        boolean inlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");
        String coverArtSizePreference = config.getProperty("webservices.coverArtSizePreference");

        // The two literal true arguments always request the genre-cover fallback and extended
        // links.
        GNQuery query = new GNAlbumFetchQuery(gnId, inlineCoverArtEnabled, coverArtSizePreference,
                true, true);
        return GNQuery.formatAuthQuery(clientId, userId, version, lang, query);
    }

    @Override
    protected void parseResponses(Node responsesNode) {
        this.parseAlbumFetchResponses(responsesNode);
    }

    private void parseAlbumFetchResponses(Node responsesNode) {
        // Process RESPONSE element and verify the status is OK.
        // If OK, return the single RESPONSE child node.
        Object[] results = GNDOM.parseResponse(responsesNode);
        String status = (String) results[0];
        String errorMsgStr = (String) results[1];
        Node responseNode = (Node) results[2];

        if (status.equals("NO_MATCH")) {
            // A missing album gets its own no-match status code, distinct from the fingerprint
            // search one.
            result.setStatusCode(GNResult.WSAlbumFetchNoMatchStatus);
            return;
        } else if (status.equals("ERROR")) {
            result.setErrMessage("webservices error: " + errorMsgStr);
            result.setErrCode(GNResult.WSFailure);
            return;
        }

        // The local status shadows the field, so it must be copied here before parseAlbum runs, or
        // each response would carry a null status.
        this.status = status;
        ArrayList<GNSearchResponse> responses = new ArrayList<GNSearchResponse>();

        // For example, a reply with two ALBUM elements of three TRACKs each yields six responses,
        // in document order.
        ArrayList<Node> albumNodes = GNDOM.childNodesNamed(responseNode, "ALBUM");
        for (Node albumNode : albumNodes) {
            parseAlbum(albumNode, responses);
        }

        GNSearchResponse[] responsesArr = responses.toArray(new GNSearchResponse[responses.size()]);
        // Replaces any responses the result already held; an OK reply without ALBUM elements gives
        // an empty array.
        result.setResponses(responsesArr);
    }

    /**
     * Album values are read once and then passed to parseTrack for each TRACK, so every track
     * response repeats the album's ID, titles, genre, date and links.
     */
    private void parseAlbum(Node albumNode, ArrayList<GNSearchResponse> responses) {
        // Album-level metadata
        String gnid = GNDOM.singleChildNodeValue(albumNode, "GN_ID");
        String artist = GNDOM.singleChildNodeValue(albumNode, "ARTIST");
        String artistYomi = null, artistBetsumei = null;
        ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(albumNode, "ARTIST_PHONETIC");
        // Each phonetic node is checked by its DATASOURCE value; a later node with the same source
        // overwrites an earlier one.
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
        // genreId is read only when a GENRE element exists, otherwise it stays null.
        if (genre != null) {
            Node genreNode = GNDOM.singleChildNodeNamed(albumNode, "GENRE");
            genreId = GNDOM.attributeValue(genreNode, "ID");
        }
        String albumReleaseYear = GNDOM.optionalSingleChildNodeValue(albumNode, "DATE");
        GNLinkData[] albumLinkData = GNLinkData.parseLinkData(albumNode);

        // Track-level metadata
        ArrayList<Node> trackNodes = GNDOM.childNodesNamed(albumNode, "TRACK");
        for (Node trackNode : trackNodes) {
            parseTrack(trackNode, responses, gnid,
                    artist, artistYomi, artistBetsumei,
                    albumTitle, albumTitleYomi,
                    albumReleaseYear, genre, genreId,
                    albumLinkData, albumTrackCount);
        }
    }

    /**
     * The artist arguments are parameters, so a per-track override changes only this track's
     * response and never the album values given to the next track.
     */
    private void parseTrack(Node trackNode, ArrayList<GNSearchResponse> responses,
                            String gnid,
                            String artist, String artistYomi, String artistBetsumei,
                            String albumTitle, String albumTitleYomi,
                            String albumReleaseYear, String genre, String genreId,
                            GNLinkData[] albumLinkData, String albumTrackCount) {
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
        // A track ARTIST replaces the album artist; the album phonetic values stay unless the
        // track has its own phonetic nodes for the same source.
        if (trackArtist != null) {
            artist = trackArtist;
            ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(trackNode, "ARTIST_PHONETIC");
            for (Node node : artistPhoneticNodes) {
                String dataSource = GNDOM.attributeValue(node, "DATASOURCE");

                if (dataSource.equals("aim-yomi"))
                    artistYomi = GNDOM.getNodeValue(node);
                else if (dataSource.equals("aim-betsumei"))
                    artistBetsumei = GNDOM.getNodeValue(node);
            }
        }
        GNLinkData trackLinkData[] = GNLinkData.parseLinkData(trackNode);

        // Inline cover art is not read in this path, so each response is built with a null cover
        // art.
        GNCoverArt coverArt = null;
        GNSearchResponse oneResponse = new GNSearchResponse(status, albumTitle, albumTitleYomi,
                artist, artistYomi, artistBetsumei,
                trackTitle, trackTitleYomi,
                coverArt, gnid,
                albumReleaseYear, genre, genreId, albumLinkData, trackLinkData, albumTrackCount, trackNum);
        responses.add(oneResponse);
    }
}
