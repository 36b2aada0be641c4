/*
 * Each constant carries a fixed string that toString returns, and TrackedParameterMap.toJSON
 * writes key.toString() as the JSON name. A parameter therefore reaches the tracker under this
 * string: renaming a constant leaves the reported key as it was, while editing its string changes
 * it. Every key is its constant's name in lowercase, so ACTION_CONTEXT is sent as
 * "action_context"; only VIEW_TYPE_LIST, a value rather than a key, breaks that pattern.
 */
package com.pelnenix.util.analytics;

/**
 * Keys of the parameters sent with tracked actions (toString() gives the reported key), and the view
 * types a page view reports as its TYPE.
 */
public enum TrackedParameterType {
    /**
     * The key constants are listed in ASCII order of their names, so AUTHENTICATION_STATUS comes
     * before AUTH_ACTION, since 'E' sorts before '_'.
     */
    ACCEPTER_OID                        ("accepter_oid"),
    ACTION                              ("action"),
    /**
     * Under this key a TrackedParameterContext is sent as its string: ACTION_CONTEXT_MY_SCHEDULE
     * gives {"action_context":"my_schedule"}.
     */
    ACTION_CONTEXT                      ("action_context"),
    ALERT_TYPE                          ("alert_type"),
    APPLIED_FILTERS                     ("applied_filters"),
    ASSET_OID                           ("asset_oid"),
    AUTHENTICATION_STATUS               ("authentication_status"),
    AUTH_ACTION                         ("auth_action"),
    AUTH_PROVIDER                       ("auth_provider"),
    AUTH_SOURCE                         ("auth_source"),
    BANNER_IMPRESSION_COUNT             ("banner_impression_count"),
    BANNER_OID                          ("banner_oid"),
    BANNER_OIDS_VIEWED                  ("banner_oids_viewed"),
    BOOKMARKED                          ("bookmarked"),
    BOOKMARK_COUNT                      ("bookmark_count"),
    CAPACITY                            ("capacity"),
    CONTACT_OID                         ("contact_oid"),
    CONTACT_SHARED_COUNT                ("contact_shared_count"),
    CORE_SURVEY_ID                      ("core_survey_id"),
    DURATION                            ("duration"),
    ENTITY_RECORD_OID                   ("entity_record_oid"),
    ENTITY_TABLE_NAME                   ("entity_table_name"),
    ENTITY_TITLE                        ("entity_title"),
    ENTITY_VALUE                        ("entity_value"),
    EVENT_FEATURES                      ("event_features"),
    EVENT_OID                           ("event_oid"),
    EVENT_SHORTNAME                     ("event_shortname"),
    EXPORT_COUNT                        ("export_count"),
    FIRST_TIME                          ("first_time"),
    FROM_MENU                           ("from_menu"),
    IGNORER_OID                         ("ignorer_oid"),
    INVITEES                            ("invitees"),
    LAYOUT                              ("layout"),
    LINK_URL                            ("link_url"),
    LIVE_URL                            ("live_url"),
    LOCATION_NAME                       ("location_name"),
    LOCATION_OID                        ("location_oid"),
    MAP_TYPE                            ("map_type"),
    MESSAGES_SENT                       ("messages_sent"),
    METRIC_ID                           ("metric_id"),
    MODIFIER                            ("modifier"),
    NOTES_TAKEN_COUNT                   ("notes_taken_count"),
    PAGE_VIEWS_COUNT                    ("page_views_count"),
    PREVIEW                             ("preview"),
    PRIVACY_LEVEL                       ("privacy_level"),
    PROFILE_STATUS                      ("profile_status"),
    PUSH_NOTIFICATION_HAS_URL           ("push_notification_has_url"),
    PUSH_NOTIFICATION_URL               ("push_notification_url"),
    RATING_VALUE                        ("rating_value"),
    REASON                              ("reason"),
    RECIPIENT_COUNT                     ("recipient_count"),
    RELEASE_VERSION                     ("release_version"),
    REMINDER_COUNT                      ("reminder_count"),
    REMINDER_TIME_OFFSET                ("reminder_time_offset"),
    SCHEDULED_ITEM_COUNT                ("scheduled_item_count"),
    SHARER_OID                          ("sharer_oid"),
    SPEAKER_COUNT                       ("speaker_count"),
    SURVEY_OID                          ("survey_oid"),
    SYNC_COUNT                          ("sync_count"),
    SYNC_MAX_TIME                       ("sync_max_time"),
    SYNC_MIN_TIME                       ("sync_min_time"),
    SYNC_TOTAL_BIG_SYNCS                ("sync_total_big_syncs"),
    SYNC_TOTAL_FAILURES                 ("sync_total_failures"),
    SYNC_TOTAL_RECORDS                  ("sync_total_records"),
    SYNC_TOTAL_TIME                     ("sync_total_time"),
    TAG_COUNT                           ("tag_count"),
    TAG_NAME                            ("tag_name"),
    TAPPED_UNREAD_NOTIFICATIONS         ("tapped_unread_notifications"),
    TIME_ZONE                           ("time_zone"),
    TOTAL_UNREAD_NOTIFICATIONS          ("total_unread_notifications"),
    TRACK_COUNT                         ("track_count"),
    /**
     * With VIEW_TYPE_LIST as the value, toJSON sends that constant's string, giving
     * {"type":"list"}.
     */
    TYPE                                ("type"),
    VALUE                               ("value"),
    VIEW_TITLE                          ("view_title"),
    WORD_COUNT                          ("word_count"),

    // View types, sent as the TYPE of a page view
    VIEW_TYPE_LIST                      ("list");

    /**
     * The reported string of each constant; TrackedParameterMap uses it as the JSON name and, for
     * VIEW_TYPE_LIST, as the value sent under TYPE.
     */
    private String key;

    /**
     * These constants are the HashMap keys of TrackedParameterMap, so each appears at most once
     * per tracked action; putting one again replaces the earlier value.
     */
    TrackedParameterType(String key) {
        this.key = key;
    }

    /**
     * Returns the reported string instead of the constant's name; code that needs the name must
     * call name(), since toString does not give it.
     */
    @Override
    public String toString() {
        return key;
    }
}
