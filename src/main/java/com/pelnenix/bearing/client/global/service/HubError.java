package com.pelnenix.bearing.client.global.service;

/**
 * What went wrong with a request to the web API: a code the callers act on, a message (the
 * server's own when it sent one) and the exception behind it.
 */
public class HubError {

    /**
     * Coarse codes for callers to branch on; they carry no HTTP status number.
     */
    public enum HubErrorCode {
        DEVICE_OFFLINE,
        NETWORK_REQUEST_TIMEOUT,
        GATEWAY_TIMEOUT,
        UNAUTHORIZED_REQUEST,
        ITEM_NOT_FOUND,
        ERROR_PROCESSING_ITEM
    }

    /**
     * Every field starts null and is set only when known, so any of them may be null.
     */
    private HubErrorCode statusCode;
    private String hubErrorMessage;
    private Exception exception;

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String hubErrorMessage) {
        this.hubErrorMessage = hubErrorMessage;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
