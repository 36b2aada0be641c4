/*
 * Sends one HTTP request and blocks the calling thread until Volley answers or about eight seconds
 * pass. Interruption, execution, parse and wait-timeout failures come back as a status code and a
 * HubError inside the CompassHttpResult instead of being thrown. The constructor builds the
 * default headers once, and every request sent by this instance carries them. The verb helpers all
 * route through send with "application/json" as the response type.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Base class for sending synchronous http requests.
 * <p/>
 * Based on the standard Volley methods for http requests:
 * - get, post, put, and delete
 * <p/>
 * Sent requests return an http response, which is a `CompassHttpResult` object.  The CompassHttpResult object
 * contains a `Result` object, a status code integer, a hub error and the http headers.
 * <p/>
 * It is up to the calling client object to convert the response in `CompassHttpResult` to something usable.
 */
@SuppressWarnings("WeakerAccess")
public class CompassSyncVolleyClient {

    /**
     * Filled once by the constructor and copied onto each request in send; package-visible, so
     * code in this package can add or change headers for later requests.
     */
    Map<String, String> headers;

    public CompassSyncVolleyClient() {
        headers = new HashMap<>();

        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        // adds the accept language header
        Locale locale = Locale.getDefault();
        if (locale != null) {
            // Locale.toString joins language and country with "_", e.g. "en_US"; the replacement
            // below turns it into the "en-US" tag form.
            String languageCode = locale.toString();
            if (languageCode != null) {
                languageCode = languageCode.replaceAll("_", "-");
                headers.put("Accept-Language", languageCode);
            }
        }
        // adds the accept encoding to be gzip
        headers.put("Accept-Encoding", "gzip");
    }

    CompassHttpResult getWithResult(String url) {
        // A null body is sent as an empty string by send.
        return send(Request.Method.GET, url, null, "application/json");
    }

    CompassHttpResult putWithResult(String url, JSONObject params) {
        return send(Request.Method.PUT, url, params, "application/json");
    }

    CompassHttpResult postWithResult(String url, JSONObject params) {
        return send(Request.Method.POST, url, params, "application/json");
    }

    CompassHttpResult deleteWithResult(String url, JSONObject params) {
        return send(Request.Method.DELETE, url, params, "application/json");
    }

    protected CompassHttpResult send(int method, String url, JSONObject jsonObjectParams, String responseType) {
        int statusCode = 200; // kept unless the request fails
        HubError hubError = null;
        HttpHeaders responseHeaders = null;
        Result result = null;

        RequestFuture<CallbackResponse> future = RequestFuture.newFuture();
        // The future is both the success and the error listener, so either outcome completes the
        // blocking get below.
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(method, url, jsonObjectParams != null ? jsonObjectParams.toString() : "", future, future);

        request.addAllHeaders(headers);
        request.setShouldCache(false);
        // 8000 ms socket timeout, zero retries, backoff multiplier 1.0, so each call makes exactly
        // one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));

        NetworkQueue.getInstance().addToRequestQueue(request);
        try {
            // Waiting one millisecond longer than Volley's own timeout gives Volley's error the
            // chance to complete the future first; if the wait itself expires, the
            // TimeoutException branch takes over.
            CallbackResponse response = future.get(8001L, TimeUnit.MILLISECONDS);
            if (response == null) {
                // A null response is routed into the error branch below; with no VolleyError in
                // its cause chain it ends as status 500.
                throw new ResultException();
            }
            responseHeaders = response.headers;
            // result stays null when the response has no body.
            result = response.result != null ? Result.fromContent(response.result.toString(), responseType) : null;
        } catch (InterruptedException | ExecutionException | ResultException e) {
            // Can't parse correctly, so treat it as a server error.
            Throwable cause = e;
            // RequestFuture wraps Volley's error in an ExecutionException, so this walks the cause
            // chain to the first VolleyError and stops there.
            while (cause.getCause() != null && !(cause instanceof VolleyError)) {
                cause = cause.getCause();
            }
            VolleyError error = cause instanceof VolleyError ? (VolleyError) cause : new VolleyError(e);
            // The server's status is used only when a network response with data exists; otherwise
            // 500. Example: a 404 with a body keeps 404 and maps to ERROR_PROCESSING_ITEM below.
            statusCode = error.networkResponse != null && error.networkResponse.data != null ? error.networkResponse.statusCode : 500;
            hubError = new HubError();

            // Network conditions are checked before the status, so even a 504 received while
            // offline is reported as NETWORK_REQUEST_TIMEOUT rather than GATEWAY_TIMEOUT.
            if (error.getCause() instanceof TimeoutException || error instanceof TimeoutError || error instanceof NoConnectionError || !NetworkAvailabilityCheck.isOnline()) {
                hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else {
                if (statusCode == 504) {
                    hubError.setStatusCode(HubError.HubErrorCode.GATEWAY_TIMEOUT);
                } else if (statusCode == 408) {
                    hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
                } else {
                    hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                }
            }
            // The message is followed by the current thread's whole stack trace.
            hubError.setHubErrorMessage(error.getLocalizedMessage() + getCallStackText());
            hubError.setException(error);
        } catch (TimeoutException e) {
            // Reached when the future's wait expired; a fixed 408 is reported with no server
            // response.
            statusCode = 408;
            hubError = new HubError();
            hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            VolleyError volleyError = new VolleyError(e);
            hubError.setException(volleyError);
            hubError.setHubErrorMessage(volleyError.getLocalizedMessage() + getCallStackText());
        }
        // Headers are never null in the result: an empty HttpHeaders replaces a missing set.
        return new CompassHttpResult(result, statusCode, hubError, responseHeaders == null ? new HttpHeaders() : responseHeaders);
    }

    /**
     * Returns the formatted stack, or an empty string if building it throws.
     */
    private String getCallStackText() {
        try {
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            return String.format(" - Method invoked from: %s", Arrays.toString(stElements));
        } catch (Exception e) {
            return "";
        }
    }
}
