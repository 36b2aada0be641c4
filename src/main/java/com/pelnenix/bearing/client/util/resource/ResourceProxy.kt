package com.pelnenix.bearing.client.util.resource

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import org.json.JSONObject
import java.io.File

/**
 * Resolves colour and drawable resources through the event theme that ThemeSync stores: a theme
 * entry named like the resource ("theme" -> "colors"/"images" -> entry name) wins over the
 * packaged value.
 */
object ResourceProxy {

    /**
     * Null when no theme is stored or any level is missing; the opt calls don't throw.
     */
    @JvmStatic
    fun getColorJsonForKey(key: String): JSONObject? =
        Theme.getThemeAsJson()?.optJSONObject("theme")?.optJSONObject("colors")?.optJSONObject(key)

    @JvmStatic
    fun getDrawableAssetJsonForKey(key: String): JSONObject? =
        Theme.getThemeAsJson()?.optJSONObject("theme")?.optJSONObject("images")?.optJSONObject(key)

    /** The themed image entry for a drawable resource, or null when the theme has none. */
    @JvmStatic
    fun getDrawableAssetJson(context: Context, resId: Int): JSONObject? =
        if (resId == 0) null else getDrawableAssetJsonForKey(context.resources.getResourceEntryName(resId))

    /** Where ThemeSync stores the image of a theme image entry. */
    @JvmStatic
    fun localPathFor(imageJson: JSONObject): String = FilesystemUtil.getFullLocalPathFor(imageJson.optString("path"))

    @JvmStatic
    fun getColor(context: Context, resId: Int): Int {
        // getResourceEntryName throws for an unknown id, so resId must be a real resource.
        val themed = getColorJsonForKey(context.resources.getResourceEntryName(resId))?.optString("value")
        if (!themed.isNullOrEmpty()) {
            try {
                // Accepts forms such as #RRGGBB, #AARRGGBB or a colour name; anything else keeps
                // the packaged colour.
                return Color.parseColor(themed)
            } catch (e: IllegalArgumentException) {
                // a malformed theme colour keeps the packaged one
            }
        }
        return ResourcesCompat.getColor(context.resources, resId, context.theme)
    }

    /**
     * A colour resource gives a [ColorDrawable] of its themed colour; a drawable resource gives the
     * theme's stored image when it is on the device, else the packaged drawable.
     */
    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable? {
        if (resId == 0) return null
        val resources = context.resources
        // A colour resource becomes a plain colour drawable that follows the themed colour, never
        // a theme image.
        if (resources.getResourceTypeName(resId) == "color") {
            return ColorDrawable(getColor(context, resId))
        }
        getDrawableAssetJson(context, resId)?.let { imageJson ->
            val file = File(localPathFor(imageJson))
            if (file.exists()) {
                // Decoded again on every call; an unreadable file decodes to null and falls
                // through to the packaged drawable.
                BitmapFactory.decodeFile(file.absolutePath)?.let { return BitmapDrawable(resources, it) }
            }
        }
        return ResourcesCompat.getDrawable(resources, resId, context.theme)
    }
}
