package com.pelnenix.bearing.client.eventguide.myschedule

import android.os.Bundle
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment
import com.pelnenix.bearing.widget.BaseToolbarActivity

class EditCustomScheduleItemActivity: BaseToolbarActivity() {

    override fun specifyContentViewId(): Int {
        return R.layout.view_simple_toolbar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it; the recreated toolbar still needs its up button.
        if (savedInstanceState == null) {
            showMyScheduleAddFragment()
        } else {
            showUpButton()
        }
    }

    private fun showMyScheduleAddFragment() {
        // Committing a transaction while finishing is skipped to avoid showing a fragment on a
        // closing screen.
        if (isFinishing) return

        // Show the edit fragment in the container
        supportFragmentManager.beginTransaction().apply {
            val myScheduleFragment = EditCustomScheduleItemFragment()
            // The activity's extras are forwarded unchanged, so the fragment reads the same keys
            // the launching intent set.
            myScheduleFragment.arguments = intent.extras
            replace(R.id.container, myScheduleFragment)
            commit()
        }

        showUpButton()
    }
}
