package com.ixdavan.mmid.MobileSDK;

/**
 * One status update of an operation: its stage, a message and how far it has come.
 */
public class GNStatus {
    private final GNStatusEnum status;
    private final String message;
    private final int percentDone;

    GNStatus(GNStatusEnum inStatus, String inMessage, int inPercentDone) {
        status = inStatus;
        message = inMessage;
        percentDone = inPercentDone;
    }

    public GNStatusEnum getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getPercentDone() {
        return percentDone;
    }
}
