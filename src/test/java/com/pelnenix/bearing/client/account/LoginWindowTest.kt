package com.pelnenix.bearing.client.account

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginWindowTest {
    @Test
    fun theLoginPageIsASecureWindow() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, login.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }
}
