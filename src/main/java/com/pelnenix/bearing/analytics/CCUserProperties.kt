package com.pelnenix.bearing.analytics

/**
 * The signed-in user as the core analytics base property "user"; Empty when there is none.
 */
data class CCUserProperties(
        val ident: String?,
        val invitationExtRef: String?,
        val invitationSource: String?
) {
    companion object {
        @JvmField
        val Empty = CCUserProperties(null, null, null)
    }
}
