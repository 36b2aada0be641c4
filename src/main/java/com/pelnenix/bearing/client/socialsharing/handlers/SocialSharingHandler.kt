package com.pelnenix.bearing.client.socialsharing.handlers

import android.widget.Toast
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Organization
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject

/**
 * Links to and names of the items the user's notes and shares are about.
 */
object SocialSharingHandler {

    /** The note's own page, or null without an oid. */
    @JvmStatic
    fun getNxUrlForNote(oid: String?): String? {
        if (oid.isNullOrEmpty()) return null
        val host = ApplicationDelegate.getContext().getString(R.string.cc_data_host_notes_detail)
        // The oid is encoded, so reserved characters can't break the query.
        return "nx://$host?oid=${android.net.Uri.encode(oid)}"
    }

    /** The name of the session, person or organization [oid] of [tableName]; "" for others. */
    @JvmStatic
    fun getSharedItemName(tableName: String?, oid: String?): String = when (tableName) {
        // An unknown table or a missing row gives "".
        Session.TABLE_NAME -> SyncObject.findFirstByOid(Session::class.java, oid)?.name
        Person.TABLE_NAME -> SyncObject.findFirstByOid(Person::class.java, oid)?.name
        Organization.TABLE_NAME -> SyncObject.findFirstByOid(Organization::class.java, oid)?.getAsString("organization_name")
        else -> null
    }.orEmpty()

    /** Tells the user that the item is saved on the device and goes to the server once online. */
    @JvmStatic
    fun showOfflineToast(compassItem: CompassItem) {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.sharing_offline_saved, Toast.LENGTH_SHORT).show()
    }
}
