package com.pelnenix.bearing.client.eventdirectory.event

import android.content.Context

/** Loads the directory's current and upcoming events (window=current in [url]). */
class CurrentAndFutureEventsListAsyncTaskLoader(context: Context?, url: String) : EventsListAsyncTaskLoader(context, url)
