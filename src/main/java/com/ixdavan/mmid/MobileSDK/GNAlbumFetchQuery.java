/*
 * Builds the XML body of an album fetch query that looks up one album by ID. The constructor
 * stores the ID and option flags; formatXML wraps the ID in a GN_ID element and appends one OPTION
 * block for each enabled setting. Each private helper returns an empty string when its option is
 * off.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNAlbumFetchQuery extends GNQuery {
    private String gnId;
    private boolean inlineCoverArtEnabled;
    private String coverArtSizePreference;
    private boolean fallbackGenreCoverEnabled;
    private boolean linkExtendedEnabled;

    GNAlbumFetchQuery(String inGnId, boolean inInlineCoverArtEnabled,
                      String inCoverArtSizePreference, boolean inFallbackGenreCoverEnabled, boolean inLinkExtendedEnabled) {
        gnId = inGnId;
        inlineCoverArtEnabled = inInlineCoverArtEnabled;
        coverArtSizePreference = inCoverArtSizePreference;
        fallbackGenreCoverEnabled = inFallbackGenreCoverEnabled;
        linkExtendedEnabled = inLinkExtendedEnabled;
    }

    @Override
    String formatXML() {
        String coverFormat = coverFormatXML();
        String coverSize = coverSizeXML();
        String fallbackGenreCover = genreCoverXML();

        // A null ID is written as an empty GN_ID element instead of the text "null".
        return "  <QUERY CMD=\"ALBUM_FETCH\">\n" +
                "    <GN_ID>" + (gnId == null ? "" : gnId) + "</GN_ID>\n"
                + coverFormat + coverSize + fallbackGenreCover + linkExtendedXML()
                + formatReturnCoverXML() + "  </QUERY>\n";
    }

    private String coverFormatXML() {
        return (inlineCoverArtEnabled) ? ("<OPTION>\n" + "<PARAMETER>COVER_FORMAT</PARAMETER>\n"
                + "<VALUE>DATA</VALUE>\n" + "</OPTION>\n") : "";
    }

    /**
     * This option is added only with inline cover art on, together with COVER_FORMAT, and it comes
     * last among the options.
     */
    private String formatReturnCoverXML() {
        return (inlineCoverArtEnabled) ? ("<OPTION>\n" + "<PARAMETER>RETURN_COVER</PARAMETER>\n"
                + "<VALUE>YES</VALUE>\n" + "</OPTION>\n") : "";
    }

    private String coverSizeXML() {
        // The size preference is inserted as given; a null preference leaves out the COVER_SIZE
        // option.
        return (coverArtSizePreference != null) ? ("<OPTION>\n" + "  <PARAMETER>COVER_SIZE</PARAMETER>\n"
                + "  <VALUE>" + coverArtSizePreference + "</VALUE>\n" + "</OPTION>\n") : "";
    }

    private String genreCoverXML() {
        return (fallbackGenreCoverEnabled) ? ("<OPTION>\n" + "<PARAMETER>FALLBACK_GENRECOVER</PARAMETER>\n"
                + "<VALUE>YES</VALUE>\n" + "</OPTION>\n") : "";
    }

    private String linkExtendedXML() {
        return (linkExtendedEnabled) ? ("<OPTION>\n" + "<PARAMETER>SELECT_EXTENDED</PARAMETER>\n"
                + "<VALUE>LINK</VALUE>\n" + "</OPTION>\n") : "";
    }
}
