package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model

/**
 * An entry of the attendee list; one built with nothing set stands for a hidden attendee.
 */
class AttendeeListItem private constructor(val oid: String?, val ident: String?, val name: String?) {

    /**
     * Every field is optional and build() never fails. An item built with nothing set has all
     * fields null.
     */
    class Builder {
        private var oid: String? = null
        private var ident: String? = null
        private var name: String? = null

        fun oid(oid: String?) = apply { this.oid = oid }
        fun ident(ident: String?) = apply { this.ident = ident }
        fun name(name: String?) = apply { this.name = name }

        fun build() = AttendeeListItem(oid, ident, name)
    }
}
