/*
 * Defines the fixed set of parameter values that go with analytics actions, each constant holding
 * the text it reports. The constructor stores the text and toString returns it. Related values are
 * grouped under shared prefixes such as AUTH_PROVIDER_, ALERT_ and QR_SCAN_TYPE_.
 */
package com.pelnenix.util.analytics;

public enum TrackedParameterValue {
    /**
     * TRUE and FALSE print as the strings "true" and "false", not as Java booleans.
     */
    TRUE                            ("true"),
    FALSE                           ("false"),

    AUTH_ACTION_SIGN_UP             ("sign_up"),
    AUTH_ACTION_SIGN_IN             ("sign_in"),
    AUTH_ACTION_IGNORE              ("ignore"),
    AUTH_ACTION_LOGOUT              ("log_out"),

    AUTH_PROVIDER_FACEBOOK          ("facebook"),
    AUTH_PROVIDER_TWITTER           ("twitter"),
    AUTH_PROVIDER_LINKEDIN          ("linkedin"),
    AUTH_PROVIDER_GOOGLE_PLUS       ("google_plus"),
    AUTH_PROVIDER_PELNENIX      ("pelnenix"),
    AUTH_PROVIDER_EMAIL             ("email"),


    /**
     * "hidden" is also the label of EVENT_PRIVACY_LEVEL_HIDDEN, so the printed text alone cannot
     * tell these two constants apart.
     */
    PROFILE_STATUS_VISIBLE          ("visible"),
    PROFILE_STATUS_HIDDEN           ("hidden"),

    EVENT_DATA_EXPORT_TYPE_NOTES    ("notes"),
    EVENT_DATA_EXPORT_TYPE_CALENDAR ("calendar"),
    EVENT_DATA_EXPORT_TYPE_CONTACTS ("contacts"),

    EVENT_SOCIAL_ACTION_SHARE       ("share"),
    EVENT_SOCIAL_ACTION_CONNECT     ("connect"),
    SOCIAL_SHARE_PHOTO              ("photo"),


    EVENT_EXTRAS                             ("event_extras"),
    EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT     ("appointment"),
    EVENT_SCHEDULE_ITEM_TYPE_PERSONAL        ("personal"),
    EVENT_SCHEDULE_ITEM_TYPE_ENTITY          ("entity"),

    VIDEO_TYPE_EMBEDDED                     ("embedded"),

    // Schedule item reasons
    EVENT_SCHEDULE_ITEM_REASON_EXPIRED       ("expired"),
    EVENT_SCHEDULE_ITEM_REASON_GENERIC       ("generic"),

    // Action can be created, accepted, declined, canceled
    EVENT_SCHEDULE_ITEM_ACTION_CREATED       ("created"),
    EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED      ("accepted"),
    EVENT_SCHEDULE_ITEM_ACTION_DECLINED      ("declined"),
    EVENT_SCHEDULE_ITEM_ACTION_CANCELED      ("canceled"),

    //QR Code scan types
    QR_SCAN_TYPE_MECARD                 ("mecard"),
    QR_SCAN_TYPE_WEB                    ("web"),
    QR_SCAN_TYPE_NXURL                  ("nxurl"),
    QR_SCAN_TYPE_UNRECOGNIZED           ("unrecognized"),

    //Survey Actions
    EVENT_SURVEY_ACTION_OPEN            ("open"),

    LAYOUT_TABLET                       ("tablet"),
    LAYOUT_MOBILE                       ("mobile"),

    LEAD_ACTION_SCANNED                 ("scanned"),

    //Reminder Set Action
    EVENT_REMINDER_SET_ACTION_CREATED   ("created"),
    EVENT_REMINDER_SET_ACTION_REMOVED   ("removed"),

    ALERT_TAPPED_ACTION                 ("tapped"),
    /**
     * "dismissed" is shared with PROFILE_DISMISSED_ACTION.
     */
    ALERT_DISMISSED_ACTION              ("dismissed"),
    ALERT_POLL                          ("poll"),
    ALERT_SURVEY                        ("survey"),
    ALERT_SIMPLE                        ("simple"),
    ALERT_MESSAGING                     ("messaging"),

    //Live QA User Type
    LIVE_QA_USER_TYPE_ATTENDEE          ("attendee"),
    LIVE_QA_USER_TYPE_MODERATOR         ("moderator"),

    //Live QA User Actions
    LIVE_QA_ACTION_TAP_TO_REFRESH       ("tap refresh"),
    LIVE_QA_ACTION_PULL_TO_REFRESH      ("pull refresh"),
    LIVE_QA_ACTION_SUBMITTED            ("submitted"),

    // Privacy Level
    EVENT_PRIVACY_LEVEL_HIDDEN          ("hidden"),
    EVENT_PRIVACY_LEVEL_LOCKED          ("password protected"),
    EVENT_PRIVACY_LEVEL_PUBLIC          ("public"),

    // Event Action
    EVENT_ACTION_DOWNLOAD               ("download"),
    EVENT_ACTION_CANCEL                 ("cancel"),
    EVENT_ACTION_REMOVE                 ("remove"),
    EVENT_ACTION_DELETE                 ("delete"),
    EVENT_ACTION_OPEN                   ("open"),

    // Event Filter Applied
    EVENT_FILTER_APPLIED_BOOKMARKED     ("bookmark"),
    EVENT_FILTER_APPLIED_SPEAKER        ("speaker"),
    EVENT_FILTER_APPLIED_TRACK          ("track"),
    EVENT_FILTER_APPLIED_TAG            ("tag"),

    // Profile Dismissed Action
    PROFILE_DISMISSED_ACTION            ("dismissed"),

    //All profile Type
    ALL_PROFILE_TYPE                    ("all profile"),

    // Login Prompt
    LOGIN_PROMPT                        ("login prompt");

    /**
     * Holds the text given to the constructor, and toString returns it unchanged.
     */
    private String parameter;

    TrackedParameterValue(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        return parameter;
    }
}
