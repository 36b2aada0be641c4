package com.pelnenix.bearing.client.eventguide.mynotes.model

import com.pelnenix.bearing.client.model.CompassItem

/**
 * A note of the user (a CompassItem of share type NOTE) with the name of the item it is about.
 */
class MyNote(val compassItem: CompassItem, val sharedItemName: String)
