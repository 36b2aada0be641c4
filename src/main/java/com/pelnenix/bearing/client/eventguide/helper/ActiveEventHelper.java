package com.pelnenix.bearing.client.eventguide.helper;

import android.app.Activity;
import android.content.Context;

import com.pelnenix.bearing.client.model.Event;

/** The event a screen works on. */
public final class ActiveEventHelper {

    private ActiveEventHelper() {
    }

    /** The event the activity was started with ("com.pelnenix.activeEvent"), else the selected event. */
    public static Event getActiveEvent(Context context) {
        // A context that is not an activity, or an activity without an intent, falls back to the
        // selected event.
        if (context instanceof Activity && ((Activity) context).getIntent() != null) {
            Event event = ((Activity) context).getIntent().getParcelableExtra("com.pelnenix.activeEvent");
            if (event != null) return event;
        }
        // This may be null when no event is selected.
        return Event.getSelectedEvent();
    }
}
