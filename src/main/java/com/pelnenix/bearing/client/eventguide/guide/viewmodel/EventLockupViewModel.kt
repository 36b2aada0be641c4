package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.ImageLoader

/**
 * View model for an event lockup view, just the event name and icon/logo.
 */
class EventLockupViewModel() {

    /**
     * Both values are read once at construction; a later change of selected event is not
     * reflected.
     */
    val eventName: String? = Event.getSelectedEvent()?.name
    val eventIconUrl: String? = Event.getSelectedEvent()?.eventThumbUrl

}

/**
 * Binding adapter for the "eventIconUrl" attribute. A null eventIconUrl loads nothing.
 */
@BindingAdapter("eventIconUrl")
fun loadEventIcon(imageView: ImageView, eventThumbUrl: String?) {
    eventThumbUrl?.let { ImageLoader.loadImage(imageView, it) }
}
