package com.pelnenix.bearing.client.navigation

import android.net.Uri

/**
 * What a link opens: a screen of the app (nx://), a tracked click (nx://click/<name>), a map of a
 * location (nx://detail?tableName=maps), a web page or a PDF; INVALID for anything else.
 */
enum class NavigationType {
    INVALID, APP, CLICK, IMAGE_MAP_DETAIL, WEB, PDF;

    companion object {
        @JvmStatic
        fun typeForUrl(url: String?): NavigationType {
            // A null URL is INVALID.
            val uri = url?.let { Uri.parse(it) } ?: return INVALID
            return when {
                // The order matters: click and maps details are matched before the catch-all APP,
                // and an nx link without a host is INVALID.
                uri.scheme == "nx" && uri.host.isNullOrEmpty() -> INVALID
                uri.scheme == "nx" && uri.host == "click" -> CLICK
                uri.scheme == "nx" && uri.host == "detail" && uri.getQueryParameter("tableName") == "maps" -> IMAGE_MAP_DETAIL
                uri.scheme == "nx" -> APP
                // Only http and https links count as web links. Any other scheme is INVALID.
                !isWebUrl(url) -> INVALID
                // Only the path is checked, so a query string after ".pdf" still yields PDF.
                uri.path.orEmpty().endsWith(".pdf", ignoreCase = true) -> PDF
                else -> WEB
            }
        }

        @JvmStatic
        fun isWebUrl(url: String?): Boolean =
            url != null && Uri.parse(url).scheme?.lowercase() in setOf("http", "https")

        @JvmStatic
        fun isClickUrl(url: String?): Boolean = typeForUrl(url) == CLICK
    }
}
