/*
 * Builds an album text search request from artist, album and track strings, then turns the
 * webservices reply into one GNSearchResponse per matched track. formatXML reads the client
 * settings from config, builds a GNAlbumSearchQuery and records whether all three strings are
 * non-empty. parseResponses uses that flag to pick either the inherited cover-art parser or this
 * class's album parser, so formatXML must run on the same instance first. parseAlbum gathers
 * album-level fields once and hands them to parseTrack for each TRACK child.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * 
 * class used as delegate for posting to webservices.
 *
 */
class GNTextSearchPostHandler extends GNAlbumCoverArtPostHandler {

    // used privately
    private boolean coverArtPost;
	/**
	 * Reply status, set in parseAlbumSearchResponses before any album is parsed and copied onto
	 * every response that parseTrack builds.
	 */
	private String status;
	private String artist;
	private String album;
	private String track;
    
    /**
     * The three search strings are stored as given; null or empty values are allowed and only make
     * coverArtPost false.
     */
    GNTextSearchPostHandler(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, FPXCallback inCallback, String inArtist, String inAlbum, String inTrack) {
    	super(inConfig, inResultReady, inResult, inCallback);
		artist = inArtist;
		album = inAlbum;
		track = inTrack;
    }
    
    /** 
     * Returns the formatted XML for the query, suitable to be posted to webservices
     * 
     * @return  XML formatted request
     */
    @Override
    public String formatXML() {
        String clientId = config.getProperty("clientId");
        String userId = config.getProtectedProperty("userId");
        String lang = config.getProperty("lang");
        String version = config.getProperty("version");
        GNAssert.Assert(this.result != null, "result is null");
        boolean isInlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");
        String coverArtSizePreference = config.getProperty("webservices.coverArtSizePreference");
        GNAlbumSearchQuery query = new GNAlbumSearchQuery(artist, album, track, isInlineCoverArtEnabled, coverArtSizePreference, true, true);
        // True only when all three strings are non-empty: artist "A", album "B" and track "" gives
        // false, so the reply is parsed as an album search. Before formatXML runs, the field keeps
        // its default of false.
        coverArtPost = (this.artist != null && this.artist.length() > 0 && 
        		          this.album != null && this.album.length() > 0 &&
        		            this.track != null && this.track.length() > 0);
        return GNQuery.formatAuthQuery(clientId, userId, version, lang, query);
    }
    
    /**
     * parses the responses and reports error as appropriate
     * @param responsesNode
     */
    @Override
    protected void parseResponses(Node responsesNode) {
    	// The flag set in formatXML decides which parser reads this reply.
    	if (coverArtPost)
    	{
      	  	super.parseAlbumCoverArtResponses(responsesNode);
            // The inherited parser reports no match with the fingerprint status, so it is restated
            // as 9002 to keep text search callers consistent.
            if (result.isFingerprintSearchNoMatchStatus())
            {
                // catch the fingerprint no match status, and restate it
                result.setStatusCode(GNResult.WSTextSearchNoMatchStatus);
            }		            	          	    		
    	} 
    	else 
    	{
    		parseAlbumSearchResponses(responsesNode);
    	}
    }
    
    private void parseAlbumSearchResponses(Node responsesNode) {
        Object[] results = GNDOM.parseResponse(responsesNode);
        String status = (String) results[0];
        String errorMsgStr = (String) results[1];
        Node responseNode = (Node) results[2];
        // NO_MATCH sets only the status code, leaving errCode at zero and setting no responses;
        // ERROR sets WSFailure and a message; any other status is treated as a match.
        if (status.equals("NO_MATCH")) {
            result.setStatusCode(GNResult.WSTextSearchNoMatchStatus);
        } else if (status.equals("ERROR")) {
        	result.setErrMessage("webservices error: " + errorMsgStr);
        	result.setErrCode(GNResult.WSFailure);
        } else {
            // Stored before the loop because parseTrack reads the field, not a parameter.
            this.status = status;
            ArrayList<GNSearchResponse> responses = new ArrayList<GNSearchResponse>();
            ArrayList<Node> albumNodes = GNDOM.childNodesNamed(responseNode, "ALBUM");
            // Responses come from every ALBUM node in order; an album without TRACK children adds
            // nothing, and a reply with no albums yields an empty array.
            for (Node albumNode : albumNodes) {
            	parseAlbum(albumNode, responses);
            }
            GNSearchResponse[] responsesArr = responses.toArray(new GNSearchResponse[responses.size()]);
            result.setResponses(responsesArr);
        }
    }
    
    private void parseAlbum(Node albumNode, ArrayList<GNSearchResponse> responses) {
        String gnid = GNDOM.singleChildNodeValue(albumNode, "GN_ID");
        String artist = GNDOM.singleChildNodeValue(albumNode, "ARTIST");
        String artistYomi = null;
        String artistBetsumei = null;
        
		ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(albumNode, "ARTIST_PHONETIC");
        // Only the "aim-yomi" and "aim-betsumei" sources are kept; a later node with the same
        // source overwrites an earlier one.
        for (Node node: artistPhoneticNodes)
        {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
            if (dataSource.equals("aim-yomi"))
            {
                artistYomi = GNDOM.getNodeValue(node);
            }
            else if (dataSource.equals("aim-betsumei"))
            {
                artistBetsumei = GNDOM.getNodeValue(node);
            }
        }
        
        String albumTitle = GNDOM.singleChildNodeValue(albumNode, "TITLE");
        String albumTitleYomi = null;
        
		ArrayList<Node> albumTitlePhoneticNodes = GNDOM.childNodesNamed(albumNode, "TITLE_PHONETIC");
        for (Node node: albumTitlePhoneticNodes)
        {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
            if (dataSource.equals("aim-yomi"))
            {
                albumTitleYomi = GNDOM.getNodeValue(node);
            }
        }
        
        String albumTrackCount = GNDOM.singleChildNodeValue(albumNode, "TRACK_COUNT");		
        // GENRE and DATE are read with the optional lookup and may stay null; the genre ID is read
        // only when a GENRE value was found.
        String genre = GNDOM.optionalSingleChildNodeValue(albumNode, "GENRE");
        String genreId = null;
        if (genre != null) // then we have a genre
        {
            Node genreNode = GNDOM.singleChildNodeNamed(albumNode, "GENRE");
            genreId = GNDOM.attributeValue(genreNode, "ID");
        }	
        String albumReleaseYear = GNDOM.optionalSingleChildNodeValue(albumNode, "DATE");            
        // Album link data is parsed once and shared by every track response of this album.
        GNLinkData[] albumLinkData = GNLinkData.parseLinkData(albumNode);
        
		ArrayList<Node> trackNodes = GNDOM.childNodesNamed(albumNode, "TRACK");
        for (Node trackNode : trackNodes) {
        	parseTrack(trackNode, responses,
        			   gnid, artist, artistYomi, artistBetsumei, albumTitle, albumTitleYomi, albumReleaseYear, 
        			   genre, genreId, albumLinkData, albumTrackCount);
        }
    }
    
    private void parseTrack(Node trackNode, ArrayList<GNSearchResponse> responses, 
    						String gnid, String artist, String artistYomi, String artistBetsumei,
    						String albumTitle, String albumTitleYomi, String albumReleaseYear,
    						String genre, String genreId, GNLinkData[] albumLinkData, String albumTrackCount) {
        String trackNum = GNDOM.singleChildNodeValue(trackNode, "TRACK_NUM");
        String trackTitle = GNDOM.singleChildNodeValue(trackNode, "TITLE");
        String trackTitleYomi = null;
        
		ArrayList<Node> trackTitlePhoneticNodes = GNDOM.childNodesNamed(trackNode, "TITLE_PHONETIC");
        for (Node node: trackTitlePhoneticNodes)
        {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
            if (dataSource.equals("aim-yomi"))
            {
                trackTitleYomi = GNDOM.getNodeValue(node);
            }
        }

        // A track-level ARTIST replaces the album artist for this track only, because parseTrack
        // changes its own parameter copies.
        String trackArtist = GNDOM.optionalSingleChildNodeValue(trackNode, "ARTIST");
        if (trackArtist != null) 
        {
        	artist = trackArtist;
			// The album artist's yomi and betsumei readings are not this artist's: only the
			// track's own readings are kept.
			artistYomi = null;
			artistBetsumei = null;
			ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(trackNode, "ARTIST_PHONETIC");
            for (Node node: artistPhoneticNodes)
            {
                String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
                if (dataSource.equals("aim-yomi"))
                {
                    artistYomi = GNDOM.getNodeValue(node);
                }
                else if (dataSource.equals("aim-betsumei"))
                {
                    artistBetsumei = GNDOM.getNodeValue(node);
                }
            }
        	        	
        }
        
 
        GNLinkData[] trackLinkData = GNLinkData.parseLinkData(trackNode);
        // Text search hits carry no cover art; gnid below fills the album id slot, and the status
        // comes from the field set in parseAlbumSearchResponses.
        GNCoverArt coverArt = null; // no cover art for search hits
        GNSearchResponse oneResponse = new GNSearchResponse(this.status, albumTitle, albumTitleYomi, artist, artistYomi, artistBetsumei,
                trackTitle, trackTitleYomi, coverArt, gnid, albumReleaseYear, genre, genreId, albumLinkData, trackLinkData, albumTrackCount, trackNum);
        responses.add(oneResponse);
    }
    
}
