package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * 
 * class used as delegate for posting to webservices.
 *
 */
class GNLyricFragmentSearchPostHandler implements GNPostHandler {
	
    /**
     * Holds the request configuration; formatXML reads clientId, userId, lang and version from it.
     */
    protected GNConfig config;
    protected String resultData;
    protected int httpStatusCode;
    protected GNSearchResultReady resultReady;
    protected GNSearchResult result;
    private FPXCallback callback;
    protected String lyricFragment;
    protected String artist;
    
    GNLyricFragmentSearchPostHandler(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, FPXCallback inCallback, String inLyricFragment, String inArtist) {
        this.config = inConfig;
        resultData = null;
        // -1 means no HTTP status has been received yet; postResult replaces it.
        this.httpStatusCode = -1;
        this.resultReady = inResultReady;
        this.result = inResult;
        this.callback = inCallback;
        this.lyricFragment = inLyricFragment;
        this.artist = inArtist;
    }
    
    String getResultData() {
        return resultData;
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
        // postResult and parseResponses write into this result, so it must exist before any
        // request is built.
        GNAssert.Assert(this.result != null, "result is null");
        GNQuery query = new GNLyricFragmentQueryElement(lyricFragment, artist);
        return GNQuery.formatAuthQuery(clientId, userId, version, lang, query);
    }
    
    /**
     * Make a blocking post of the web service request given to the web services host,
     * with a 60 second timer.
     * 
     * @param queryXML  The web services request
     */
    @Override
    public void doPost(String queryXML) {
        // This handler is passed as the delegate that receives postResult once the request
        // completes.
        FpxWebService service = new FpxWebService(queryXML, true, config, this, callback);
        // The timer is armed before the blocking call so that a request that hangs can still end.
        service.setTimerAndWebservicesBlockingPost(60);
        service.webservicesBlockingPost();
        // cancel the timer in any case once the post has returned
        service.cancelTimer();
    }
    
    /**
     * called back with error information or results as appropriate
     * @param resultData webservices response XML
     * @param statusCode HTTP status code as defined by {@link java.net.HttpURLConnection}  
     * @param err error response if any
     */
    @Override
    public void postResult(String resultData, int statusCode, String err) {
        this.resultData = resultData;
        this.httpStatusCode = statusCode;
		// A client timeout (408) is tested before the general non-OK branch. In the other order it
		// would be reported as WSFailure instead of WSNetworkFailure.
		if(this.httpStatusCode == java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT)
		{
			result.setErrCode(GNResult.WSNetworkFailure);
			result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + err);			
		}
		else if(this.httpStatusCode != java.net.HttpURLConnection.HTTP_OK)
		{
			result.setErrCode(GNResult.WSFailure);
			result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + err);							
		}
        else
        {
            // The body is parsed only for HTTP_OK. Every other status leaves resultData stored but
            // unparsed.
            GNAssert.Assert(this.resultData != null, "resultData is null");
            Node rootNode = GNDOM.parseDOM(this.resultData);
            // A null root means the body was not well-formed XML, which is reported as 5002.
            if (rootNode == null) {
                result.setErrCode(GNResult.WSInvalidDataFormatFailure);
                result.setErrMessage("webservices xml can't be parsed");
            } else {
                parseResponses(rootNode);
            }
        }
    }
    
    /**
     * parses the responses and reports error as appropriate
     * @param responsesNode
     */
    protected void parseResponses(Node responsesNode) {
        // The returned array holds, in order, the status string, the error message and the
        // RESPONSE node.
        Object[] results = GNDOM.parseResponse(responsesNode);
        String status = (String) results[0];
        String errorMsgStr = (String) results[1];
        Node responseNode = (Node) results[2];
        // NO_MATCH sets only the status code (9003), so isFailure stays false and no responses are
        // set.
        if (status.equals("NO_MATCH")) {
            result.setStatusCode(GNResult.WSLyricFragmentSearchNoMatchStatus);
        } else if (status.equals("ERROR")) {
            result.setErrMessage("webservices error: " + errorMsgStr);
            result.setErrCode(GNResult.WSFailure);
        } else {
            ArrayList<GNSearchResponse> responses = new ArrayList<GNSearchResponse>();
            ArrayList<Node> lyricNodes = GNDOM.childNodesNamed(responseNode, "LYRIC");
            for (Node lyricNode : lyricNodes) {
                GNDOM.singleChildNodeValue(lyricNode, "GN_ID");
                String artist = GNDOM.singleChildNodeValue(lyricNode, "ARTIST");
                String trackTitle = GNDOM.singleChildNodeValue(lyricNode, "TITLE");
                String albumTitle = null;
                String albumId = null;
                
                ArrayList<Node> albumNodes = GNDOM.childNodesNamed(lyricNode, "ALBUM");
                // The album title is taken only when there is exactly one ALBUM child; zero or
                // several leave it null.
                if (albumNodes.size() == 1) {
                    albumTitle = GNDOM.singleChildNodeValue(lyricNode, "ALBUM");
                }
                
                String artistYomi = null;
                String trackTitleYomi = null;
                String albumTitleYomi = null;
                String artistBetsumei = null;
                GNCoverArt coverArt = null;
                String albumReleaseYear = null;
                String genre = null;
                String genreId = null;                
                GNLinkData[] albumLinkData = null;
                GNLinkData[] trackLinkData = null;
                String albumTrackCount = null;
                String trackNumber = null;

                // Lyric search supplies only artist, track title and possibly album title. The
                // rest are null, so the track number and track count read as -1 and the link data
                // reads as an empty array.
                GNSearchResponse oneResponse = new GNSearchResponse(status, albumTitle, albumTitleYomi, artist, artistYomi, artistBetsumei, trackTitle, trackTitleYomi, coverArt, albumId, albumReleaseYear, genre, genreId, albumLinkData, trackLinkData, albumTrackCount, trackNumber);
                responses.add(oneResponse);
            }
            // With no LYRIC nodes this sets a zero-length array, not null.
            GNSearchResponse[] responsesArr = responses.toArray(new GNSearchResponse[responses.size()]);
            result.setResponses(responsesArr);
        }
    }
    
    
    /** internal class to handle lyric fragment queries */
    private static class GNLyricFragmentQueryElement extends GNQuery {
        protected String lyricFragment;
        protected String artist;
        
        GNLyricFragmentQueryElement(String inLyricFragment, String inArtist) { 
            // Both inputs are HTML-escaped before being placed into the query XML, so "a & b" is
            // sent as "a &amp; b".
            lyricFragment = TextUtils.htmlEncode(inLyricFragment);
        	artist = TextUtils.htmlEncode(inArtist);
        }
        
        @Override
        String formatXML() {
            // The artist text comes first and the lyric fragment second; the format arguments must
            // keep that order.
            return String.format("<QUERY CMD=\"LYRIC_SEARCH\">\n" +
                         "<TEXT TYPE=\"ARTIST\">%s</TEXT>\n"+
            			 "<TEXT TYPE=\"LYRIC_FRAGMENT\">%s</TEXT>\n"+ 
            		     "</QUERY>\n", artist, lyricFragment);
        }      
    }    
    
}
