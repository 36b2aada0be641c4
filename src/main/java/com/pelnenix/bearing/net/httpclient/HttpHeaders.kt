package com.pelnenix.bearing.net.httpclient

/**
 * The headers of a reply.
 */
class HttpHeaders(val headers: Map<String, String> = emptyMap()) {
  /**
   * Header values are strings, so the release is kept as text.
   */
  companion object {
    /** The release of the web API this app speaks, sent as the PelneNix-Release header. */
    const val PELNENIX_RELEASE_VALUE = "3"
  }
}
