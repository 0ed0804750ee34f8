/*
 * Builds the XML body of an album fingerprint query that asks for a single best match with cover
 * art. The constructor stores a fingerprint element and option values; formatXML joins the query
 * header, the fingerprint's own XML and one OPTION block for each enabled flag or non-null
 * setting. Each private helper returns an empty string when its option is off, so only the options
 * in use appear in the request.
 */
package com.ixdavan.mmid.MobileSDK;

class GNAlbumCoverFingerprintQuery extends GNQuery {
    private GNFingerprintQueryElement fingerprint;
    private boolean inlineCoverArtEnabled;
    private String coverArtSizePreference;
    private boolean fallbackGenreCoverEnabled;
    private boolean linkExtendedEnabled;
    private String preferredLinkSource;

    GNAlbumCoverFingerprintQuery(GNFingerprintQueryElement inFingerprint, boolean inInlineCoverArtEnabled,
                                 String inCoverArtSizePreference, boolean inFallbackGenreCoverEnabled, boolean inLinkExtendedEnabled, String inPreferredLinkSource) {
        // The fingerprint is required, since formatXML always adds its XML to the query.
        assert inFingerprint != null;
        fingerprint = inFingerprint;
        inlineCoverArtEnabled = inInlineCoverArtEnabled;
        coverArtSizePreference = inCoverArtSizePreference;
        fallbackGenreCoverEnabled = inFallbackGenreCoverEnabled;
        linkExtendedEnabled = inLinkExtendedEnabled;
        preferredLinkSource = inPreferredLinkSource;
    }

    @Override
    String formatXML() {
        // Options come in a fixed order: cover format, cover size, genre-cover fallback, extended
        // links, preferred link source.
        return "\n" + "<QUERY CMD=\"ALBUM_FINGERPRINT\">\n" + "<MODE>SINGLE_BEST_COVER</MODE>"
                + fingerprint.formatXML() + coverFormatXML() + coverSizeXML() + genreCoverXML() + linkExtendedXML()
                + preferredLinkSourceXML() + "</QUERY>\n";
    }

    private String coverFormatXML() {
        return (inlineCoverArtEnabled) ? ("<OPTION>\n" + "<PARAMETER>COVER_FORMAT</PARAMETER>\n"
                + "<VALUE>DATA</VALUE>\n" + "</OPTION>\n") : "";
    }

    private String coverSizeXML() {
        // The size preference is inserted as given; a null preference leaves out the COVER_SIZE
        // option entirely.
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

    private String preferredLinkSourceXML() {
        // For example, a null preferred link source adds nothing, while any other value is written
        // into a PREFER_XID option.
        return (preferredLinkSource != null) ?
                ("<OPTION>\n" + "  <PARAMETER>PREFER_XID</PARAMETER>\n"
                        + "  <VALUE>" + preferredLinkSource + "</VALUE>\n" + "</OPTION>\n") : "";
    }
}
