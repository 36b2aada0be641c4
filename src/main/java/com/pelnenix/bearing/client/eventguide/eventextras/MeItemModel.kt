package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.res.Resources
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Event

/**
 * [NavigationItemsModel] for the Me item: the user's header, profile and own screens (nx://me).
 */
class MeItemModel(resources: Resources, event: Event) : SingleBadgeableItemModel(
    resources,
    event,
    resources.getString(R.string.me_title),
    R.drawable.default_contact_avatar,
    "nx://me"
)
