package com.pelnenix.bearing.client.model

/**
 * A survey or poll of the event (table "surveys"). It belongs to one session (its entity) or to
 * every session carrying its tag (tag_name).
 */
class Survey : SyncObject() {
    override fun getTableName(): String = TABLE_NAME

    enum class SurveyType { POLLING, STANDARD }

    val name: String?
        get() = getAsString("name")

    val surveyType: String?
        get() = getAsString("survey_type")

    val cventSurveyId: String?
        get() = getAsString("cvent_survey_id")

    companion object {
        const val TABLE_NAME = "surveys"

        /**
         * The surveys of [surveyType] that belong to [session] or to one of its [tagNames], by name.
         */
        @JvmStatic
        fun getRelatedSurveys(session: Session, tagNames: Set<String?>, surveyType: SurveyType): List<Survey> {
            // Null tag names are dropped; with none left, only the session's own surveys match.
            val names = tagNames.filterNotNull()
            // Tags {"a", null, "b"} give " OR tag_name IN (?, ?)", with "a" and "b" bound after
            // the three fixed arguments.
            val byTag = if (names.isEmpty()) "" else " OR tag_name IN (${names.joinToString(", ") { "?" }})"
            // survey_type is compared case-insensitively with the enum name, so a stored "polling"
            // matches POLLING.
            return findByCriteria(
                Survey::class.java,
                "survey_type = ? COLLATE NOCASE AND ((entity_table_name = ? AND entity_record_oid = ?)$byTag)",
                arrayOf(surveyType.name, Session.TABLE_NAME, session.oid.orEmpty()) + names,
                "name COLLATE NOCASE ASC"
            )
        }
    }
}
