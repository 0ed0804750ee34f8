/*
 * Builds the XML fragment for an ALBUM_SEARCH query from artist, album and track text, plus cover
 * art and link options. The constructor fixes the search mode once. Only when all three texts are
 * non-empty does the query ask for SINGLE_BEST_COVER, and only in that mode does formatXML add the
 * cover format, cover size and genre fallback options. The link option is added in either mode.
 * formatXML, the GNQuery override, is the only non-private method besides the constructor.
 */
package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;

class GNAlbumSearchQuery extends GNQuery {
    /**
     * Either "" or "SINGLE_BEST_COVER". It is set once in the constructor and read by formatXML to
     * decide whether a MODE element and the cover options are written.
     */
    private String searchCmdMode;

    // AlbumSearchQuery-specific properties
    private String artist;
    private String album;
    private String track;

    // AlbumSearchQuery-specific options
    private boolean inlineCoverArtEnabled;
    private String coverArtSizePreference;
    private boolean fallbackGenreCoverEnabled;
    private boolean linkExtendedEnabled;

    GNAlbumSearchQuery(String inArtist,
                       String inAlbum,
                       String inTrack,
                       boolean inInlineCoverArtEnabled,
                       String inCoverArtSizePreference,
                       boolean inFallbackGenreCoverEnabled,
                       boolean inLinkExtendedEnabled) {
        this.artist = inArtist;
        this.album = inAlbum;
        this.track = inTrack;
        this.inlineCoverArtEnabled = inInlineCoverArtEnabled;
        this.coverArtSizePreference = inCoverArtSizePreference;
        this.fallbackGenreCoverEnabled = inFallbackGenreCoverEnabled;
        this.linkExtendedEnabled = inLinkExtendedEnabled;

        // A null or empty value in any of the three fields leaves the mode empty; e.g. artist and
        // album given but track "" gives no MODE element and no cover options.
        if ((artist == null) || (artist.length() <= 0) ||
            (album == null) || (album.length() <= 0) ||
            (track == null) || (track.length() <= 0)) {
            searchCmdMode = "";
        } else {
            searchCmdMode = "SINGLE_BEST_COVER";
        }
    }

    @Override
    String formatXML() {
        String coverFormatStr = "";
        String coverPrefStr = "";
        String fallbackGenreCoverStr = "";

        if (searchCmdMode.equals("SINGLE_BEST_COVER")) {
            coverFormatStr = coverFormatXML();
            coverPrefStr = coverSizeXML();
            fallbackGenreCoverStr = genreCoverXML();
        }

        // Null text becomes an empty element rather than the word null; other text is HTML-escaped
        // so characters such as & and < keep the XML well formed.
        String artistStr = (this.artist == null) ? "" : TextUtils.htmlEncode(this.artist);
        String albumStr = (this.album == null) ? "" : TextUtils.htmlEncode(this.album);
        String trackStr = (this.track == null) ? "" : TextUtils.htmlEncode(this.track);

        StringBuilder xml = new StringBuilder();
        xml.append("  <QUERY CMD=\"ALBUM_SEARCH\">\n")
           .append(searchCmdMode.length() > 0 ? ("    <MODE>" + searchCmdMode + "</MODE>\n") : "")
           .append("    <TEXT TYPE=\"ARTIST\">").append(artistStr).append("</TEXT>").append("\n")
           .append("    <TEXT TYPE=\"ALBUM_TITLE\">").append(albumStr).append("</TEXT>").append("\n")
           .append("    <TEXT TYPE=\"TRACK_TITLE\">").append(trackStr).append("</TEXT>").append("\n")
           .append(coverFormatStr).append(coverPrefStr).append(fallbackGenreCoverStr).append(linkExtendedXML())
           .append("  </QUERY>").append("\n");
        return xml.toString();
    }

    private String coverFormatXML() {
        return this.inlineCoverArtEnabled ? "<OPTION>\n<PARAMETER>COVER_FORMAT</PARAMETER>\n<VALUE>DATA</VALUE>\n</OPTION>\n" : "";
    }

    private String coverSizeXML() {
        // The size list is inserted as it is, without escaping; a null preference omits the
        // option.
        return this.coverArtSizePreference != null ? 
                ("<OPTION>\n  <PARAMETER>COVER_SIZE</PARAMETER>\n  <VALUE>" + this.coverArtSizePreference + "</VALUE>\n</OPTION>\n") : "";
    }

    private String genreCoverXML() {
        return this.fallbackGenreCoverEnabled ? "<OPTION>\n<PARAMETER>FALLBACK_GENRECOVER</PARAMETER>\n<VALUE>YES</VALUE>\n</OPTION>\n" : "";
    }

    private String linkExtendedXML() {
        return this.linkExtendedEnabled ? "<OPTION>\n<PARAMETER>SELECT_EXTENDED</PARAMETER>\n<VALUE>LINK</VALUE>\n</OPTION>\n" : "";
    }
}
