package com.pelnenix.bearing.client.eventdirectory.event

import android.content.Context

/** Loads the directory's past events (window=past in [url]). */
class PastEventsListAsyncTaskLoader(context: Context?, url: String) : EventsListAsyncTaskLoader(context, url)
