/*
 * Accepts or rejects a content-provider package name: a null or empty name is accepted outright.
 * Otherwise the name must equal an entry of the allow list, or start with an entry followed by a
 * dot, so sub-packages pass.
 */
package com.pelnenix.bearing.client.util.allowedutil

class AllowedUtil {
  companion object {
    private val allowed =
      listOf("com.pelnenix",
        "com.pelnenix.appfWcc7C3wLB",)

    fun isAllowed(contentProviderPackage: String?): Boolean {
      return if (contentProviderPackage.isNullOrEmpty()) {
        true
      } else {
        allowed.contains(contentProviderPackage) || verifyAllowedContainsPackage(contentProviderPackage)
      }
    }

    private fun verifyAllowedContainsPackage(contentProviderPackage: String): Boolean {
      return buildList {
        for (p in allowed) {
          // The trailing dot keeps "com.pelnenixx" from matching "com.pelnenix", while
          // "com.pelnenix.x" matches.
          if (contentProviderPackage.startsWith("$p.")) add(p)
        }
      }.isNotEmpty()
    }
  }
}
