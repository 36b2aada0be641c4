package com.pelnenix.bearing.client.eventguide.detail.fragment

import com.pelnenix.bearing.client.model.Organization
import com.pelnenix.bearing.client.model.SyncObject

/** An exhibitor's or sponsor's page (table "organizations"): name, booth and description. */
class OrganizationDetailFragment : DetailFragment() {
    override fun loadRecord(oid: String): Record? = SyncObject.findFirstByOid(Organization::class.java, oid)?.let {
        // The booth, as locationName, is the subtitle; missing fields show as blank.
        Record(it.getAsString("organization_name"), it.locationName, it.getAsString("description"))
    }
}
