package com.pelnenix.bearing.client.eventguide.detail.model

/**
 * A person on an appointment, by display name; [isSelf] when it is the signed-in user.
 */
class AppointmentAttendee private constructor(val name: String?, val isSelf: Boolean) {

    class Builder {
        private var name: String? = null
        private var isSelf = false

        fun name(name: String) = apply { this.name = name }
        fun isSelf(isSelf: Boolean) = apply { this.isSelf = isSelf }
        /**
         * name stays null when never set; isSelf defaults to false.
         */
        fun build() = AppointmentAttendee(name, isSelf)
    }
}
