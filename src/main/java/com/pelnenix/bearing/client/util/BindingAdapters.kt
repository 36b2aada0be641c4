package com.pelnenix.bearing.client.util

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.RecyclerView

import com.pelnenix.bearing.R
import com.pelnenix.view.PersonAvatarPendingImageLayout

/**
 * Binding adapters for android databinding that at the very least avoid breakage when setting values on RecyclerView's
 * adapter.
 */

@BindingAdapter("data")
fun <T> setRecyclerViewData(recyclerView: RecyclerView, data: List<T>?) {
    // Does nothing when the adapter is not a BindableAdapter (including when none is attached yet)
    // or when data is null, so binding before the adapter is set is harmless.
    val adapter = recyclerView.adapter
    if (adapter is BindableAdapter && data != null) {
        adapter.setData(data as List<Any>)
    }
}

/**
 * Only the listed positions are reported as changed; a null set is ignored rather than treated as
 * "nothing changed".
 */
@BindingAdapter("changedPositions")
fun setRecyclerViewChangedPositions(recyclerView: RecyclerView, positions: Set<Int>?) {
    val adapter = recyclerView.adapter
    if (adapter is BindableAdapter && positions != null) {
        adapter.notifyItemsChanged(positions)
    }
}

@BindingAdapter("visible")
fun setViewVisibility(view: View, visible: Boolean) {
    // False maps to GONE, not INVISIBLE, so a hidden view also gives up its layout space.
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Load an bitmap image into the given [ImageView] from the given url.
 * <br />
 * An example of application in an xml binding context: <br />
 * `app:imageUrl=@{eventDetailsLogoUrl}` <br />
 * where `eventDetailsLogoUrl` is a field in the databinding view model's [ViewModel] class.
 */
@BindingAdapter("imageUrl")
fun loadImage(imageView: ImageView, imageUrl: String?) {
    // A null url leaves whatever image the view already shows.
    imageUrl?.let {
        ImageLoader.loadImage(imageView, it)
    }
}

/**
 * Load an bitmap image into the given [ImageView] from the given url, using the given place holder res id.
 * <br />
 * An example of application in an xml binding context: <br/>
 * `app:imageUrl=@{eventDetailsLogoUrl} app:placeHolderId="@{@drawable/nav_icon}` <br />
 * where `eventDetailsLogoUrl` is a field in the databinding view model's [ViewModel] class, and `nav_icon` is
 * the drawable resource id to be used as a place holder.
 */
@BindingAdapter(value = ["imageUrl", "placeHolderId"])
fun loadImageWithPlaceHolder(imageView: ImageView, imageUrl: String, placeHolderResId: Int) {
    // A placeholder id of zero or less skips the load entirely, so the image is not loaded at all,
    // not merely loaded without a placeholder.
    if (placeHolderResId > 0) {
        ImageLoader.loadImage(imageView, imageUrl, object : ImageLoader.Options() {
            init {
                // The options object is an anonymous subclass so the placeholder can be set in its
                // initializer.
                placeHolderId = placeHolderResId
            }
        })
    }
}

@BindingAdapter("textStyle")
fun setTextViewStyle(tv: TextView, style: Int) {
    // Any style outside these four Typeface constants is ignored and the current typeface is kept.
    val acceptedValues = listOf<Int>(Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC)
    if (acceptedValues.contains(style)) {
        // Passing a null typeface with a style lets TextView derive the styled variant of its
        // default family.
        tv.setTypeface(null, style)
    }
}

@BindingAdapter(value = ["imgResId"])
fun setImageViewResourceId(imageView: ImageView, resId: Int) {
    // Zero is the "no resource" id, so the view keeps its current image instead of being cleared.
    if (resId != 0) {
        imageView.setImageResource(resId)
    }
}

@BindingAdapter(value = ["drawableLeft"])
fun setTextViewLeftIcon(tv: TextView, resId: Int) {
    // A resId of zero removes any left drawable; the other three sides are always cleared.
    tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
}

@BindingAdapter("paddingLeft")
fun setViewPaddingLeft(view: View, padding: Int) {
    // Padding values are raw pixels; the other three sides are read back so only one edge changes.
    view.setPadding(padding, view.paddingTop, view.paddingRight, view.paddingBottom)
}

@BindingAdapter("paddingTop")
fun setViewPaddingTop(view: View, padding: Int) {
    view.setPadding(view.paddingLeft, padding, view.paddingRight, view.paddingBottom)
}

@BindingAdapter("paddingRight")
fun setViewPaddingRight(view: View, padding: Int) {
    view.setPadding(view.paddingLeft, view.paddingTop, padding, view.paddingBottom)
}

@BindingAdapter("paddingBottom")
fun setViewPaddingBottom(view: View, padding: Int) {
    view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding)
}

@BindingAdapter("layout_height")
fun setLayoutHeight(view: View, height: Float) {
    // Throws if the view has no layout params yet, so this must run after the view is attached to
    // a parent layout.
    val layoutParams = view.layoutParams
    // The float is truncated toward zero, e.g. 48.9 becomes 48 px; negative values such as
    // MATCH_PARENT (-1) pass through.
    layoutParams.height = height.toInt()
    // Reassigning the params is what triggers a relayout; mutating them alone does not.
    view.layoutParams = layoutParams
}

@BindingAdapter("layout_width")
fun setLayoutWidth(view: View, width: Float) {
    val layoutParams = view.layoutParams
    // Same truncation as the height adapter, e.g. 120.7 becomes 120 px.
    layoutParams.width = width.toInt()
    view.layoutParams = layoutParams
}

@BindingAdapter("text_size")
fun setTextSize(view: TextView, textSize: Float) {
    // The size is taken as pixels, so a dimension resource bound here is not scaled again as sp.
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
}
@BindingAdapter("avatarImageUrl", "initials")
fun loadAvatarImage(avatarLayout: PersonAvatarPendingImageLayout, avatarUrl: String?, initials: String?) {
    // A non-empty url wins over initials; an empty string counts as absent just like null.
    if (!avatarUrl.isNullOrEmpty()) {
        avatarLayout.initialsTextView.visibility = View.GONE
        avatarLayout.progressBar.visibility = View.GONE

        avatarLayout.imageView.visibility = View.VISIBLE
        // The image view is made visible before loading so the result appears where the hidden
        // views were.
        ImageLoader.loadImage(avatarLayout.imageView, avatarUrl)
    } else if (!initials.isNullOrEmpty()) {
        avatarLayout.initialsTextView.text = initials
        avatarLayout.initialsTextView.visibility = View.VISIBLE

        avatarLayout.progressBar.visibility = View.GONE
        avatarLayout.imageView.visibility = View.GONE
    } else {
        // With neither url nor initials the default contact avatar is shown, and the progress bar
        // is always hidden.
        avatarLayout.initialsTextView.visibility = View.GONE
        avatarLayout.progressBar.visibility = View.GONE

        avatarLayout.imageView.visibility = View.VISIBLE
        avatarLayout.imageView.setImageResource(R.drawable.default_contact_avatar)
    }
}
