/*
 * Turns a set of optional schedule criteria into the pieces of a content-provider query: a SQL
 * selection string, its bound arguments, a list URI and a sort order. The nested Builder collects
 * the criteria through chained setters. Its build() runs each criterion that is present through
 * ParamBuilder.stepIf, which puts each clause in parentheses, joins the clauses with AND, and adds
 * their arguments in placeholder order. The resulting helper reads the list URI from the Builder
 * lazily. That URI needs a list name set on the Builder before it is first read.
 */
package com.pelnenix.bearing.client.eventguide.schedule

import android.net.Uri

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.util.CCLogger

class ScheduleCriteriaHelper private constructor(
        builder: ScheduleCriteriaHelper.Builder,
        val selection: String,
            private val rawSelectionArgs: Array<String>
        ) {

    /**
     * When no clause was added, the selection is empty and null is returned in place of the
     * argument array.
     */
    val selectionArgs: Array<String>? get() = if (selection.isEmpty()) {
        null
    } else {
        rawSelectionArgs
    }

    /**
     * The Builder is captured, so the URI reflects the Builder's state and the globally selected
     * event at first access, not at build().
     */
    val listUri: Uri by lazy { builder.listUri }

    /**
     * Copied from the Builder when the helper is constructed.
     */
    val sortOrder = builder.sortOrder

    class Builder {
        private var listName: String? = null
        private var dateValue: String? = null
        private var searchTerm: String? = null
        private var selectedEvent: Event? = null
        private var scheduleFilter: ScheduleFilter? = null
        private var ignoreState: ScheduleItemInvitee.State? = null
        private var startTimeBefore: String? = null
        private var startTimeAfter: String? = null
        private var endTimeBefore: String? = null
        private var endTimeAfter: String? = null
        private var userIdent: String? = null

        internal val listUri: Uri
            get() {
                // Falls back to the globally selected event here, but the date clause in build()
                // does not use this fallback. Without a list name, requireNotNull throws
                // IllegalArgumentException.
                val localSelectedEvent = selectedEvent ?: Event.getSelectedEvent()
                val localListName = requireNotNull(listName) { "listName must be set" }
                val builder = EventContentProvider.buildListUri(localSelectedEvent, localListName)
                val localDateValue = dateValue
                // A non-empty date becomes an extra path segment after the list name.
                if (!localDateValue.isNullOrEmpty()) {
                    builder.appendPath(localDateValue)
                }
                return builder.build()
            }

        fun listName(listName: String?): Builder {
            this.listName = listName
            return this
        }

        fun dateValue(dateValue: String?): Builder {
            this.dateValue = dateValue
            return this
        }

        fun searchTerm(searchTerm: String?): Builder {
            this.searchTerm = searchTerm
            return this
        }

        fun selectedEvent(selectedEvent: Event?): Builder {
            this.selectedEvent = selectedEvent
            return this
        }

        fun scheduleFilter(scheduleFilter: ScheduleFilter?): Builder {
            this.scheduleFilter = scheduleFilter
            return this
        }

        fun ignoreState(state: ScheduleItemInvitee.State?): Builder {
            ignoreState = state
            return this
        }

        /**
         * Used to filter the list to only show things that the user is attending.
         */
        fun onlyLoggedInUser(userIdent: String?): Builder {
            this.userIdent = userIdent
            return this
        }

        fun startTimeBefore(startTimeBefore: String?): Builder {
            this.startTimeBefore = startTimeBefore
            return this
        }

        fun startTimeAfter(startTimeAfter: String?): Builder {
            this.startTimeAfter = startTimeAfter
            return this
        }

        fun endTimeBefore(endTimeBefore: String?): Builder {
            this.endTimeBefore = endTimeBefore
            return this
        }

        fun endTimeAfter(endTimeAfter: String?): Builder {
            this.endTimeAfter = endTimeAfter
            return this
        }

        private fun buildDateValueQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
            // Both values are required. build() only calls this when dateValue is non-empty and
            // selectedEvent was set explicitly.
            val localSelectedEvent = requireNotNull(selectedEvent) { "selectedEvent is required to be not null" }
            val timeZoneStrategy = TimeZoneDisplay.getTimeZoneStrategy(localSelectedEvent)
            val localDateValue = requireNotNull(dateValue) { "dateValue is required to be not null" }
            val expression: String
            // The "before event" and "after event" labels are compared with localized string
            // resources and map to fixed expressions that take no argument. Any other value, such
            // as a formatted day, is bound as one argument against the strategy's date comparison
            // expression.
            if (localDateValue == ApplicationDelegate.getContext().resources.getString(R.string.schedule_schedule_before_event)) {
                expression = timeZoneStrategy.beforeEventExpression
            } else if (localDateValue == ApplicationDelegate.getContext().resources.getString(R.string.schedule_schedule_after_event)) {
                expression = timeZoneStrategy.afterEventExpression
            } else {
                selectionArgsList.add(localDateValue)
                expression = timeZoneStrategy.dateComparisonExpression + " = ?"
            }
            selectionBuilder.append(expression)
        }

        private fun buildSearchTermQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
            // Two placeholders take the same argument. For example, the search term gala adds
            // "%gala%" twice, and the OR is later wrapped in parentheses by stepIf.
            selectionBuilder.append("name LIKE ? OR description LIKE ?")
            selectionArgsList.add("%${searchTerm}%")
            selectionArgsList.add("%${searchTerm}%")
        }

        /**
         * Excludes items whose invitation state matches the ignored state
         */
        private fun buildIgnoreStateQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
            // ifnull turns a NULL state into an empty string. Without it, a row with no state
            // would give NULL and be dropped by the comparison.
            selectionBuilder.append("ifnull(my_invitation_state, '') != ?")
            ignoreState?.value()?.also(selectionArgsList::add)
        }

        /**
         * Clauses are added in a fixed order, and each step adds its arguments right after its
         * text, so the argument list lines up with the placeholders in order.
         */
        fun build(): ScheduleCriteriaHelper {
            val paramBuilder = ParamBuilder()

            val localDateValue = dateValue
            // A date alone, with no explicit selected event, adds no clause, though it still
            // affects listUri.
            if (!localDateValue.isNullOrEmpty() && selectedEvent != null) {
                paramBuilder.stepIf({ buildDateValueQuery(it.tempBuilder, it.tempArgsList) }) { it.selectionBuilder }
            }

            val localSearchTerm = searchTerm
            if (!localSearchTerm.isNullOrEmpty()) {
                paramBuilder.stepIf({ buildSearchTermQuery(it.tempBuilder, it.tempArgsList) }) { it.selectionBuilder }
            }

            val localScheduleFilter = scheduleFilter
            if (localScheduleFilter != null && localScheduleFilter.hasFilter()) {
                paramBuilder.stepIf({ localScheduleFilter.buildFilterQuery(it.tempBuilder, it.tempArgsList) }) { it.selectionBuilder }
            }

            if (ignoreState != null)  {
                paramBuilder.stepIf({ buildIgnoreStateQuery(it.tempBuilder, it.tempArgsList) }) { it.selectionBuilder }
            }

            // An empty identifier is treated the same as an unset one.
            val localUserIdent = userIdent?.takeIf { it.isNotEmpty() }
            if (localUserIdent != null) {
                paramBuilder.stepIf({
                    // userFilterCriteria contains an OR, so the parentheses added by stepIf keep
                    // it from joining the other AND clauses.
                    it.tempBuilder.append(userFilterCriteria)
                    it.tempArgsList.add(localUserIdent)
                }) { it.selectionBuilder }
            }

            // Only null skips the time bounds, so an empty string still adds a clause. The values
            // are bound exactly as given, and the comparisons are strict.
            startTimeBefore?.also { localStartTimeBefore ->
                paramBuilder.stepIf({
                    it.tempBuilder.append("start_datetime < ?")
                    it.tempArgsList.add(localStartTimeBefore)
                }) { it.selectionBuilder }
            }

            startTimeAfter?.also { localStartTimeAfter ->
                paramBuilder.stepIf({
                    it.tempBuilder.append("start_datetime > ?")
                    it.tempArgsList.add(localStartTimeAfter)
                }) { it.selectionBuilder }
            }

            endTimeBefore?.also { localEndTimeBefore ->
                paramBuilder.stepIf({
                    it.tempBuilder.append("end_datetime < ?")
                    it.tempArgsList.add(localEndTimeBefore)
                }) { it.selectionBuilder }
            }

            endTimeAfter?.also { localEndTimeAfter ->
                paramBuilder.stepIf({
                    it.tempBuilder.append("end_datetime > ?")
                    it.tempArgsList.add(localEndTimeAfter)
                }) { it.selectionBuilder }
            }

            // The Builder is passed along so the helper can build its list URI lazily.
            return ScheduleCriteriaHelper(this, paramBuilder.selectionBuilder.toString(), paramBuilder.selectionArgsList.toTypedArray())
        }

        /**
         * Orders rows by start time, then by name without regard to case.
         */
        internal val sortOrder: String
            get() = "start_datetime, name COLLATE NOCASE ASC"

        /**
         * Each clause is written into the temp buffers first and then moved into the accumulated
         * selection, so the first clause and later ones can get different prefixes.
         */
        class ParamBuilder {
            val selectionBuilder = StringBuilder()
            val selectionArgsList: MutableList<String> = ArrayList()
            val tempBuilder = StringBuilder()
            val tempArgsList: MutableList<String> = ArrayList()

            /**
             * refilter writes one clause into the temp buffers. afterAdd returns the builder whose
             * emptiness decides whether the clause is the first one. Every caller here passes
             * selectionBuilder.
             */
            fun stepIf(refilter: (ParamBuilder) -> Unit, afterAdd: (ParamBuilder) -> StringBuilder) {
                refilter(this)
                // If a step wrote no text, it is logged and any arguments it added are discarded,
                // so orphan arguments cannot shift the placeholder order.
                if (tempBuilder.isEmpty()) {
                    CCLogger.error("ScheduleCriteriaHelper.Builder.ParamBuilder", "stepIf", "Selection builder wasn't used when step check passed")
                    tempBuilder.setLength(0)
                    tempArgsList.clear()
                } else {
                    // For example, a search clause followed by a start bound gives "(name LIKE ?
                    // OR description LIKE ?) AND (start_datetime < ?)".
                    val isAtLeastSecondQuery = afterAdd(this).isNotEmpty()
                    // Each clause is grouped so that OR inside it cannot leak into the other clauses
                    if (isAtLeastSecondQuery) {
                        selectionBuilder.append(" AND (")
                    } else {
                        selectionBuilder.append("(")
                    }
                    selectionBuilder.append(tempBuilder)
                    selectionBuilder.append(")")
                    selectionArgsList.addAll(tempArgsList)
                    // The temp buffers are cleared after every step so the next clause starts
                    // empty.
                    tempBuilder.setLength(0)
                    tempArgsList.clear()
                }
            }
        }
    }

    companion object {
        /**
         * Recreates the database expression used by the schedule criteria builder to query by user
         * @return database expression to query by the logged in user
         */
        @JvmStatic
        val userFilterCriteria: String
            get() {
                // The argument matches the invitation ident, with NULL turned into an empty
                // string. The second branch also matches rows that have an activity_oid but no
                // invitation ident, whatever the argument is.
                return "ifnull(my_invitation_ident, '') = ? OR (my_invitation_ident IS NULL AND activity_oid IS NOT NULL)"
            }
    }
}
