package com.ixdavan.mmid.MobileSDK;

/**
 * One query to the web services. formatAuthQuery wraps it with the client and user it is made
 * for.
 */
abstract class GNQuery {
    abstract String formatXML();

    /**
     * Builds the whole request: the AUTH element (the USER element only once a user id is known),
     * the language when one is set, the SDK version and the query itself.
     */
    static String formatAuthQuery(String clientId, String userId, String version, String lang, GNQuery query) {
        StringBuilder xml = new StringBuilder();
        xml.append("<QUERIES>\n")
           .append("  <AUTH>\n")
           .append("    <CLIENT>").append(clientId).append("</CLIENT>\n");
        if (userId != null) {
            xml.append("    <USER>").append(userId).append("</USER>\n");
        }
        xml.append("  </AUTH>\n");
        if (lang != null && lang.length() > 0) {
            xml.append("  <LANG>").append(lang).append("</LANG>\n");
        }
        xml.append("  <APP_INFO>VERSION=").append(version).append("</APP_INFO>\n")
           .append(query.formatXML())
           .append("</QUERIES>\n");
        return xml.toString();
    }
}
