package com.ixdavan.mmid.MobileSDK;

/**
 * One response of the web services, with the status it came with.
 */
public class GNResponse {
    private final String status;

    GNResponse(String inStatus) {
        status = inStatus;
    }

    public String getStatus() {
        return status;
    }
}
