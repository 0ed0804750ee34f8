package com.ixdavan.mmid.MobileSDK;

/**
 * Contains matched metadata from a text or fingerprint search, or a lyric search.
 * This class normally would be constructed solely by SDK interface.
 * 
 *
 */
public class GNSearchResponse extends GNResponse {
	private String albumTitle;
	private String albumTitleYomi;
	private String artist;
	private String artistYomi;
	private String artistBetsumei;
	private String trackTitle;
	private String trackTitleYomi;
    private GNCoverArt coverArt;
    private String albumId;
    private String albumReleaseYear;
	private String genre;
    private String genreId;
    private GNLinkData[] albumLinkData;
    private GNLinkData[] trackLinkData;
    private String albumTrackCount;
    private String trackNumber;
    
    /**
     * All arguments are positional and most are Strings, so swapping two of them still compiles.
     */
    GNSearchResponse(String inStatus,
                     String inAlbumTitle,
                     String inAlbumTitleYomi,
                     String inArtist,
                     String inArtistYomi,
                     String inArtistBetsumei,
                     String inTrackTitle,
                     String inTrackTitleYomi,
                     GNCoverArt inCoverArt,
                     String inAlbumId,
                     String inAlbumReleaseYear,
                     String inGenre,
                     String inGenreId,
                     GNLinkData[] inAlbumLinkData,
                     GNLinkData[] inTrackLinkData,
                     String inAlbumTrackCount,
                     String inTrackNumber) {
		super(inStatus);
		// The album title and its yomi may be null; lyric search, for example, often passes none.
		this.albumTitle = inAlbumTitle; // we might get NO_MATCH without these
		this.albumTitleYomi = inAlbumTitleYomi; // we might get NO_MATCH without these
		// The artist and the track title are the only values required to be non-null.
		GNAssert.Assert(inArtist != null, "inArtist is null");
		this.artist = inArtist;
		this.artistYomi = inArtistYomi;
		this.artistBetsumei = inArtistBetsumei;
		GNAssert.Assert(inTrackTitle != null, "inTrackTitle is null");
		this.trackTitle = inTrackTitle;
		this.trackTitleYomi = inTrackTitleYomi;
        this.coverArt = inCoverArt;
        this.albumId = inAlbumId;
        this.albumReleaseYear = inAlbumReleaseYear;
		this.genre = inGenre;
        this.genreId = inGenreId;		
		this.albumLinkData = inAlbumLinkData;
		this.trackLinkData = inTrackLinkData;
		this.albumTrackCount = inAlbumTrackCount;
        this.trackNumber = inTrackNumber;
	}
	
	/** get the album name as returned from Ixdavan MusicID-Stream webservices
	 * If the response is a "nomatch", then we will not have an album name.
	 * 
	 * @return album name
	 */
	public String getAlbumTitle() {
		return albumTitle;
	}
	
	/** get the album name in yomi notation if present as returned from Ixdavan MusicID-Stream webservices
	 * If the response is a "nomatch", then we will not have an album name.
	 * 
	 * @return album name
	 */
	public String getAlbumTitleYomi() {
		return albumTitleYomi;
	}
	
	/** get the artist name as returned from Ixdavan MusicID-Stream webservices
	 * If the response is a "nomatch", then we will not have an artist name.
	 * 
	 * @return artist name
	 */
	public String getArtist() {
		return artist;
	}
	
	/** get the artist name in yomi notation if present as returned from Ixdavan MusicID-Stream 
	 * If the response is a "nomatch", then we will not have an artist name.
	 * 
	 * @return artist name
	 */
	public String getArtistYomi() {
		return artistYomi;
	}
	
	/** get the artist betsumei if any as returned from Ixdavan MusicID-Stream webservices
	 * 
	 * @return artist betsumei
	 */
	public String getArtistBetsumei() {
		return artistBetsumei;
	}
	
	/** get the track name as returned from Ixdavan MusicID-Stream webservices
	 * If the response is a "nomatch", then we will not have a track name.
	 * 
	 * @return trackTitle name
	 */
	public String getTrackTitle() {
		return trackTitle;
	}
	
	/** get the track name in yomi notation if present as returned from Ixdavan MusicID-Stream webservices
	 * If the response is a "nomatch", then we will not have a track name.
	 * 
	 * @return track title in Yomi, as specified above.
	 */
	public String getTrackTitleYomi() {
		return trackTitleYomi;
	}
    
    /** get the cover art of this response, if any.
     *
     * @return coverArt
     */
    public GNCoverArt getCoverArt() {
		return coverArt;
	}
    
    /** get the Album ID as returned from Ixdavan MusicID-Stream webservices
     * If the response is a "nomatch", then we will not have an album id.
     * 
     * @return album id
     */
    public String getAlbumId() {
        return albumId;
	}
    
    /** get the Album Release Year as returned from Ixdavan MusicID-Stream webservices
     * If the response is a "nomatch", then we will not have an album release year.
     * 
     * @return album release year 
     */
    public String getAlbumReleaseYear() {
        return albumReleaseYear;
    }
    
    /** get the Track Number of the matched track as returned from Ixdavan MusicID-Stream webservices
     * If we do not have a track number, -1 will be returned.
     * 
     * @return track number
     */	        
    public int getTrackNumber() {
    	int trackNum;
    	// Null gives -1; otherwise the text must be a decimal integer ("7" gives 7), or
    	// Integer.valueOf throws NumberFormatException.
    	if(trackNumber == null)
    		trackNum = -1;
    	else
    		trackNum = Integer.valueOf(trackNumber);
		return trackNum;
	}
    
    /** get the number of tracks on the matched album as returned from Ixdavan MusicID-Stream webservices
     * If we do not have an album track count, -1 will be returned.
     * 
     * @return album track count
     */	      	
	public int getAlbumTrackCount() {
		int count;
		// This uses the same rule as getTrackNumber: null gives -1, and non-numeric text throws.
		if(albumTrackCount == null)
			count = -1;
		else 
			count = Integer.valueOf(albumTrackCount);
		return count;
	}

    /** get the genre name of the matched album as returned from Ixdavan MusicID-Stream webservices
     *   
     * @return genre name 
     */	
	public String getGenre() {
		return genre;
	}

	/** get the genre Id
     * 
     * @return genreId
     */	
	public String getGenreId() {
		return genreId;
	}

	/** get link data for this album
     *
     * @return empty array if no link data
     */	
	public GNLinkData[] getAlbumLinkData() {
	    // Null yields a new empty array on each call. Otherwise the stored array itself is
	    // returned, so changes made by a caller show up in this response.
	    return (this.albumLinkData == null) ? new GNLinkData[0] : this.albumLinkData; 
	}
	
	/** get link data for this track
     *
     * @return empty array if no link data
     */	
	public GNLinkData[] getTrackLinkData() {
	    // This uses the same rule as getAlbumLinkData.
	    return (this.trackLinkData == null) ? new GNLinkData[0] : this.trackLinkData; 
	}
}
