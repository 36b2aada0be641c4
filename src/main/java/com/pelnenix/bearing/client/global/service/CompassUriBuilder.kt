package com.pelnenix.bearing.client.global.service

import android.net.Uri
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event

/**
 * Builds the URLs of the web API (on the host of [HostProviderManager]) and other URLs.
 */
class CompassUriBuilder private constructor(private val builder: Uri.Builder) {

  /** The web API's paths; {event} stands for the event's oid. */
  enum class UrlType(val path: String) {
    /**
     * Paths are relative to the base URL and are appended already encoded, so their slashes stay
     * separators.
     */
    V3_EVENT_LIST_DIRECTORY("api/client/v3/event_directory"),
    V3_GLOBAL_EVENT_LIST_DIRECTORY("api/client/v3/global_event_directory"),
    V3_CHECK_EVENT_ACCESS("api/client/v3/events/{event}/access"),
    V3_EVENT_FETCH_URL("api/client/v3/events"),
    V3_EVENT_THEME("api/client/v3/events/{event}/theme"),
    V3_NOTES_URL("api/client/v3/events/{event}/notes"),
    V3_SHARES_URL("api/client/v3/events/{event}/shares"),
    V3_BOOKMARK_URL("api/client/v3/events/{event}/bookmarks"),
    V3_GALLERY_URL("api/client/v3/events/{event}/gallery"),
    V3_LIVE_QA_STATE("api/client/v3/events/{event}/live_qa"),
    V3_ATTENDEE_VISIBILITY("api/client/v3/events/{event}/profile"),
    V3_EXTERNAL_APPOINTMENT("api/client/v3/events/{event}/external_appointments"),
    V3_ANALYTICS("api/client/v3/analytics")
  }

  /** An empty builder, for URLs of any kind (nx:// links). */
  constructor() : this(Uri.Builder())

  /**
   * Starts from a whole URL, to which further segments and query parameters are added.
   */
  constructor(url: String) : this(Uri.parse(url).buildUpon())

  /** The URL of [urlType] for the given event. */
  constructor(urlType: UrlType?, eventOid: String?) : this(Uri.parse(HostProviderManager.baseUrl()).buildUpon()) {
    // The oid is encoded by itself, so a "/" in it cannot add a segment; a null oid leaves an
    // empty segment, as in "events//theme", and a null type leaves only the base URL.
    urlType?.let { builder.appendEncodedPath(it.path.replace(EVENT, Uri.encode(eventOid.orEmpty()))) }
  }

  /** The URL of [urlType]; a path of an event is for the selected event. */
  constructor(urlType: UrlType?) : this(urlType, if (urlType?.path?.contains(EVENT) == true) Event.getSelectedEventOid() else null)

  /**
   * The segment is percent-encoded here; appendEncodedPath takes it as it is.
   */
  fun appendPath(newSegment: String?) = apply { builder.appendPath(newSegment) }

  fun appendEncodedPath(newSegment: String?) = apply { builder.appendEncodedPath(newSegment) }

  fun appendQueryParameter(key: String, value: String?) = apply { builder.appendQueryParameter(key, value) }

  /**
   * Replaces the whole path, including any segments appended before.
   */
  fun encodedPath(path: String?) = apply { builder.encodedPath(path) }

  fun build(): Uri = builder.build()

  /**
   * Builds afresh on each call, so later appends show up in the next string.
   */
  override fun toString() = builder.build().toString()

  companion object {
    private const val EVENT = "{event}"

    /** The oid of this app (R.string.cc_application_oid). */
    @JvmStatic
    fun getAppOid(): String = ApplicationDelegate.getContext().getString(R.string.cc_application_oid)
  }
}
