/*
 * Checks loadAvatarImage on a PersonAvatarPendingImageLayout. With no image and initials given,
 * only the initials text is visible, and the image and progress bar are hidden. With an empty
 * image path and no initials, the image view shows a default drawable and the initials are hidden.
 * The same view is reused, so the second call must also undo the first call's visibility.
 */
package com.pelnenix.bearing.client.util

import android.view.View
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.view.PersonAvatarPendingImageLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingAdaptersTest {
    @Test
    fun avatarWithoutPhotoShowsInitialsElseTheDefaultAvatar() {
        val avatar = PersonAvatarPendingImageLayout(ApplicationDelegate.getContext())

        loadAvatarImage(avatar, null, "GH")
        assertEquals(View.VISIBLE, avatar.initialsTextView.visibility)
        assertEquals("GH", avatar.initialsTextView.text.toString())
        assertEquals(View.GONE, avatar.imageView.visibility)
        assertEquals(View.GONE, avatar.progressBar.visibility)

        loadAvatarImage(avatar, "", null)
        assertEquals(View.GONE, avatar.initialsTextView.visibility)
        assertEquals(View.VISIBLE, avatar.imageView.visibility)
        assertNotNull(avatar.imageView.drawable)
    }
}
