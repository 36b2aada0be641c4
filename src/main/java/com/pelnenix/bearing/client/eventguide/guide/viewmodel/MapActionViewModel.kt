/*
 * Map action row for a session, with no leading icon, heading or description. The button text is
 * the location name, or empty, beside a location icon, and MapAction handles clicks.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session

class MapActionViewModel(session: Session) : ScheduleActionViewModel {
    override val iconResId: Int = 0
    override val heading: String = ""
    override val description: String = ""
    override val actionText: String = session.locationName ?: ""
    override val actionIcon: Int = R.drawable.ic_location
    override val action: (View) -> Unit = MapAction(session)
}
