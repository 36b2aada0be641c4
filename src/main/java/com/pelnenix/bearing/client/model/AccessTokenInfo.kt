package com.pelnenix.bearing.client.model

import android.text.TextUtils
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * This class is simply a wrapper around the Access Token tuple provided
 * by the API. The tuple is a raw JSONObject and this class provides a convenient
 * and type safe interface to the information encapsulated within that JSONObject.
 *
 */
class AccessTokenInfo(private val json: JSONObject) {

    /**
     * Throws JSONException if token is not valid JSON text.
     */
    @Throws(JSONException::class)
    constructor(token: String) : this(JSONObject(token))

    /**
     * @return  The Access Token received from the server
     */
    val accessToken: String
        get() {
            // optString returns "" when the key is missing, never null.
            return json.optString(KEY_ACCESS_TOKEN)
        }

    /**
     * Sets this object's internal access token value to [accessToken].
     * @param accessToken The internal access token value.
     */
    fun setAccessToken(accessToken: String) {
        // Errors from put are ignored, so this setter never throws.
        try {
            json.put(KEY_ACCESS_TOKEN, accessToken)
        } catch (ignored: JSONException) {
        }

    }

    /**
     * @return  The Time when the actual access token expires
     */
    /**
     * Sets this object's internal expiration time value to [expiry].
     * @param expiry The internal expiration time value.
     */
    var accessTokenExpiry: Long
        get() = json.optLong(KEY_ACCESS_TOKEN_EXPIRY)
        set(expiry) {
            try {
                json.put(KEY_ACCESS_TOKEN_EXPIRY, expiry)
            } catch (jse: JSONException) {
            }

        }

    /**
     * @return  Should return a time that is expressed in Milliseconds.
     * This will be the time at which we should request an update to this object from the api.
     * This is defined as X minutes before the actual Access Token expires.
     */
    val nextRefreshTime: Long
        get() = accessTokenExpiry - THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY - System.currentTimeMillis()

    /**
     * @return  The Refresh Token received from the server
     */
    val refreshToken: String
        get() {
            return json.optString(KEY_REFRESH_TOKEN)
        }

    /**
     * @return  The Time when the Refresh Token expires
     */
    val refreshTokenExpiry: Long
        get() = json.optLong(KEY_REFRESH_TOKEN_EXPIRY)

    /**
     * @return  The Refresh Url received from the server
     */
    val refreshUrl: String
        get() {
            return json.optString(KEY_REFRESH_URL)
        }

    /**
     * @return The ID string assigned to this access token tuple by the server.
     */
    val ident: String
        get() {
            return json.optString(KEY_IDENT)
        }

    /**
     * @return The event oid that this access token is limited to.
     */
    /**
     * Sets the internal event oid value to [eventOid]
     * @param eventOid The internal event oid value.
     */
    var limitedTo: String
        get() = json.optString(KEY_LIMITED_TO)
        set(eventOid) {
            try {
                json.put(KEY_LIMITED_TO, eventOid)
            } catch (ignored: JSONException) {
            }

        }

    /**
     * @return `true` if this is an event level user.
     */
    val isEventLevelUser: Boolean
        get() = !TextUtils.isEmpty(limitedTo)


    /**
     * @return  `true` if the Refresh Token is expired, `false` otherwise.
     */
    val isRefreshTokenExpired: Boolean
        get() {
            // A missing expiry reads as 0, so the refresh token counts as expired.
            return System.currentTimeMillis() > refreshTokenExpiry
        }

    /**
     * @return  `true` if this Access Token is expired, `false` otherwise.
     *
     * We check against a threshold that is specified in this class in minutes.
     */
    val isAccessTokenExpired: Boolean
        get() {
            // Reports expiry 3 minutes early: with expiry 1,000,000 ms this is true once now
            // passes 820,000. A missing expiry reads as 0 and is always expired.
            return System.currentTimeMillis() > accessTokenExpiry - THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY
        }

    /*
    * Just a convenience method that will return the json.toString()
    */
    override fun toString(): String {
        return json.toString()
    }


    /*
    * Implement these so we can use this object properly in accessors of hashes.
    */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is AccessTokenInfo)
            return false

        // Equality is delegated to the JSONObject, matching hashCode below. Android's JSONObject
        // does not override equals, so this holds only for the same instance.
        if (this.json != other.json)
            return false

        return true
    }

    override fun hashCode(): Int {
        return this.json.hashCode()
    }

    companion object {

        // Keys of the access token JSON.
        private val KEY_ACCESS_TOKEN = "access_token"
        private val KEY_IDENT = "user_ident"
        /**
         * isEventLevelUser is true only when this value is non-empty.
         */
        private val KEY_LIMITED_TO = "limited_to"
        private val KEY_REFRESH_TOKEN = "refresh_token"
        private val KEY_REFRESH_URL = "refreshURL"
        private val KEY_ACCESS_TOKEN_EXPIRY = "accessTokenExpiry"
        private val KEY_REFRESH_TOKEN_EXPIRY = "refreshTokenExpiry"

        /**
         * The number of milliseconds before the access token is expected to expire at which we
         * should search for a new one.
         */
        private val THRESHOLD_BEFORE_ACCESS_TOKEN_EXPIRY = TimeUnit.MINUTES.toMillis(3)

        private val ERROR_REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(1)
    }


}
