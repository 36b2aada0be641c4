/*
 * Tests StyleManager.loadFirstThemedStates with a theme that overrides only the selected state's
 * image. While the image file is absent, the call reports a first time and gives the URL to fetch.
 * Once the file sits at the theme's path, the call returns a StateListDrawable whose selected
 * state is the stored bitmap. storeTheme is also used by the other theme tests in this package.
 */
package com.pelnenix.view.util

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import android.util.SparseArray
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import com.pelnenix.view.StyledTintableImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Stores [theme] ("colors", "images") as the selected event's theme, as ThemeSync does. */
fun storeTheme(theme: String) {
    // The oid is set first so that getEventTheme works on the ev-theme event's record.
    PreferencesHelper.setSelectedEventOid("ev-theme")
    Theme.getEventTheme().apply { setColThemeJson("""{"theme": $theme}""") }.save()
    // Without this refresh, readers could keep the theme cached before the save.
    Theme.refreshCachedThemeJson()
}

@RunWith(RobolectricTestRunner::class)
class StyleManagerTest {
    private val context get() = ApplicationDelegate.getContext()

    @Test
    fun themedStateImageIsDownloadedUntilStoredOnTheDevice() {
        storeTheme("""{"images": {"default_contact_avatar": {"path": "themes/ev-theme/avatar.png", "uri": "bucket:themes/avatar.png", "custom": true}}}""")
        // Only R.drawable.default_contact_avatar is named in the theme's images, so only the
        // selected state gets a URL, and notSelectedUrl is null.
        val styleValues = SparseArray<Int>().apply {
            put(StyleConstants.STATE_SELECTED, R.drawable.default_contact_avatar)
            put(StyleConstants.STATE_UNSELECTED, android.R.drawable.btn_default)
        }
        val view = StyledTintableImageView(context)

        val first = StyleManager.loadFirstThemedStates(view, styleValues)
        assertTrue(first.isFirstTime)
        // The uri "bucket:themes/avatar.png" becomes the host's base URL followed by
        // "/bucket/themes/avatar.png".
        assertEquals(HostProviderManager.baseUrl() + "/bucket/themes/avatar.png", first.selectedUrl)
        assertEquals(null, first.notSelectedUrl)

        // The bitmap is written at the theme's "path", so the second call finds the image stored
        // on the device.
        val stored = File(FilesystemUtil.getFullLocalPathFor("themes/ev-theme/avatar.png"))
        stored.parentFile!!.mkdirs()
        stored.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val ready = StyleManager.loadFirstThemedStates(view, styleValues)
        assertFalse(ready.isFirstTime)
        val states = ready.drawable as StateListDrawable
        // The selected state uses the stored bitmap, while the empty state falls back to the
        // packaged btn_default, which is not a BitmapDrawable.
        states.state = intArrayOf(android.R.attr.state_selected)
        assertTrue(states.current is BitmapDrawable)
        states.state = intArrayOf()
        assertFalse(states.current is BitmapDrawable)
    }
}
