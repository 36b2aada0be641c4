package com.pelnenix.bearing.client.navigation

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.widget.GuideActivity

/**
 * Takes the links of screens that are not in the app yet: shows the link it was opened with.
 */
class PlaceholderActivity : GuideActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showUpButton()
        title = intent.getStringExtra("title") ?: intent.data?.host
        findViewById<FrameLayout>(R.id.container).addView(TextView(this).apply {
            val padding = resources.getDimensionPixelSize(R.dimen.guide_card_padding)
            setPadding(padding, padding, padding, padding)
            text = "${getString(R.string.placeholder_screen_message)}\n\n${intent.dataString}"
        })
    }
}
