package com.pelnenix.bearing.client.eventguide.detail.fragment

import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.SyncObject

/** A person's page (table "people"): name, title and organization, and biography. */
class PersonDetailFragment : DetailFragment() {
    override fun loadRecord(oid: String): Record? = SyncObject.findFirstByOid(Person::class.java, oid)?.let {
        // Missing or empty parts are dropped, e.g. a title with no organization shows alone,
        // without a stray comma.
        Record(it.name, listOfNotNull(it.title, it.organization).filter { part -> part.isNotEmpty() }.joinToString(", "), it.getAsString("description"))
    }
}
