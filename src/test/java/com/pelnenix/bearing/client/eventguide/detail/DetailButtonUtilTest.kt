package com.pelnenix.bearing.client.eventguide.detail

import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil.DetailButtonType
import com.pelnenix.view.StyledCustomToggleButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DetailButtonUtilTest {

    @Test
    fun labelFollowsTheSelectedStateAndPhotoKeepsItsOwn() {
        val button = StyledCustomToggleButton(RuntimeEnvironment.getApplication())
        DetailButtonUtil.setDetailButtonText(button, DetailButtonType.BOOKMARK)
        assertEquals("Bookmark", button.text.toString())
        button.isSelected = true
        DetailButtonUtil.setDetailButtonText(button, DetailButtonType.BOOKMARK)
        assertEquals("Bookmarked", button.text.toString())
        assertEquals("Remove bookmark", button.contentDescription.toString())

        DetailButtonUtil.setDetailButtonText(button, DetailButtonType.PHOTO)
        assertEquals("Bookmarked", button.text.toString())
    }
}
