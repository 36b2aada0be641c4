package com.pelnenix.util

/**
 * The server environments the app can be built for (R.string.cc_environment).
 */
enum class Environment {
  QA, STAGING, HOTFIX, PRODUCTION;

  /**
   * A null value or an unknown name matches no entry and gives null; matching ignores case, so
   * "staging" gives STAGING.
   */
  companion object {
    /** The environment named [value] in any case, or null for a name that is none of them. */
    @JvmStatic
    fun fromString(value: String?): Environment? = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
  }
}
