/*
 * Builds its three children in code and stacks them in the FrameLayout: the photo and the initials
 * fill it, and the progress bar sits centred on top because it is added last. Only the progress
 * bar starts visible. Switching to the photo or the initials is left to callers through the public
 * views.
 */
package com.pelnenix.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.pelnenix.bearing.R

/**
 * A person's avatar: a progress bar while pending, then the photo ([imageView]) or the initials.
 */
class PersonAvatarPendingImageLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    val imageView: ImageView = ImageView(context).apply {
        // CENTER_CROP fills the bounds without distortion by cropping the overflow.
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.GONE
    }
    val initialsTextView: TextView = TextView(context).apply {
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.default_contact_avatar)
        setTextColor(resources.getColor(R.color.avatar_initials_text, context.theme))
        visibility = View.GONE
    }
    val progressBar: View = ProgressBar(context)

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(initialsTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
