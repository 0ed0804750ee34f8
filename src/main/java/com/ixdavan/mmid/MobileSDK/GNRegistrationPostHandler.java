/*
 * Builds a REGISTER query for the configured client id, posts it with a 60 second timer, and turns
 * the reply into either an error code on its result or a stored user id. saveUserId then copies
 * that id into the config as a separate step, so the caller decides when the registration takes
 * effect.
 */
package com.ixdavan.mmid.MobileSDK;

import org.w3c.dom.Node;

/**
 * Registers the client at the web services and keeps the user id they hand out. A refused client
 * id is error 5003.
 */
class GNRegistrationPostHandler implements GNPostHandler {
    private GNConfig config;
    private FPXCallback callback;
    private GNResult result;
    private String resultData;
    private String userId;

    GNRegistrationPostHandler(GNConfig inConfig, FPXCallback inCallback) {
        config = inConfig;
        callback = inCallback;
        result = new GNResult(inConfig);
    }

    GNResult getResult() {
        return result;
    }

    GNConfig getConfig() {
        return config;
    }

    String getResultData() {
        return resultData;
    }

    @Override
    public String formatXML() {
        final String clientId = config.getProperty("clientId");
        GNQuery query = new GNQuery() {
            @Override
            String formatXML() {
                return "  <QUERY CMD=\"REGISTER\">\n    <CLIENT>" + clientId + "</CLIENT>\n  </QUERY>\n";
            }
        };
        // No user id is passed, so the AUTH element carries only the client; there is no user id
        // before registration.
        return GNQuery.formatAuthQuery(clientId, null, config.getProperty("version"), config.getProperty("lang"), query);
    }

    @Override
    public void doPost(String queryXML) {
        FpxWebService service = new FpxWebService(queryXML, true, config, this, callback);
        // The timer is set before the blocking post and cancelled after the post returns.
        service.setTimerAndWebservicesBlockingPost(60);
        service.webservicesBlockingPost();
        service.cancelTimer();
    }

    @Override
    public void postResult(String inResultData, int httpStatusCode, String errorMessage) {
        resultData = inResultData;
        // A 408 status counts as a network failure; any other status that is not 200 counts as a
        // general web services failure.
        if (httpStatusCode == java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            result.setErrCode(GNResult.WSNetworkFailure);
            result.setErrMessage("webservices http status: " + httpStatusCode + " : " + errorMessage);
            return;
        } else if (httpStatusCode != java.net.HttpURLConnection.HTTP_OK) {
            result.setErrCode(GNResult.WSFailure);
            result.setErrMessage("webservices http status: " + httpStatusCode + " : " + errorMessage);
            return;
        }
        // Null reply data and XML that cannot be parsed both give the invalid data format error.
        Node rootNode = resultData == null ? null : GNDOM.parseDOM(resultData);
        if (rootNode == null) {
            result.setErrCode(GNResult.WSInvalidDataFormatFailure);
            result.setErrMessage("webservices xml can't be parsed");
            return;
        }
        Object[] results = GNDOM.parseResponse(rootNode);
        String status = (String) results[0];
        if (status.equals("OK")) {
            // On an OK status the id is read from the USER child of the third element returned by
            // parseResponse.
            userId = GNDOM.singleChildNodeValue((Node) results[2], "USER");
        } else {
            // The registration refuses only a client id it does not know.
            result.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
            result.setErrMessage(results[1] == null ? "Invalid clientId" : (String) results[1]);
        }
    }

    /**
     * Passes on whatever postResult stored, which is null when no OK reply was parsed.
     */
    void saveUserId() {
        config.setUserId(userId);
    }
}
