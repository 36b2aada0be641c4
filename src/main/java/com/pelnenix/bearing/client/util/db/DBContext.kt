/*
 * Limits database access to a closed set of targets: the single AppDb, or an EventDb that needs a
 * non-empty event id and takes an optional encryption key, which must be non-empty when given.
 */
package com.pelnenix.bearing.client.util.db

/**
 * Defines specific databases which can be accessed.
 */
sealed class DBContext {
  object AppDb : DBContext() {
    override fun toString(): String {
      return "AppDb()"
    }
  }

  /**
   * JvmOverloads also gives Java callers a one-argument constructor with a null key.
   */
  class EventDb @JvmOverloads constructor(
      val eventOid: String,
      val packageEncryptionKey: String? = null
  ) : DBContext() {
    init {
      require(eventOid.isNotEmpty()) { "eventOid must not be empty" }
      if (packageEncryptionKey != null) {
        require(!packageEncryptionKey.isEmpty()) { "packageEncryptionKey must be null or not be empty" }
      }
    }

    override fun toString(): String {
      return "EventDb($eventOid)"
    }
  }
}
