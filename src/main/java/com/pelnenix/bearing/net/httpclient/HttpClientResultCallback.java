package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Told by a sender when its request starts and how it ended.
 */
public interface HttpClientResultCallback<T> {
    void didStartRequest();

    void didFinishRequest(int statusCode, HttpHeaders headers, T result);

    /**
     * The failing end of a request: a HubError in place of status, headers and result.
     */
    void didFinishWithError(HubError error);
}
