/*
 * Shows the invitations screen with an up button. The title comes from the "title" extra, falling
 * back to appointments_title. An AppointmentsFragment is added only on first creation, because
 * after recreation the fragment manager restores it.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view

import android.os.Bundle
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.view.AppointmentsFragment
import com.pelnenix.bearing.widget.GuideActivity

/**
 * The appointments screen (nx://invitations): the user's invitations, with the request button.
 */
class InvitationsActivity : GuideActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        title = intent.getStringExtra("title") ?: getString(R.string.appointments_title)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, AppointmentsFragment()).commit()
        }
    }
}
