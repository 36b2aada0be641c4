/*
 * Defines the fixed set of analytics action names, each constant paired with the text label it
 * reports. The constructor stores that label and toString returns it, so string concatenation or
 * String.valueOf yields the label, not the constant name. Most labels are the lowercase,
 * underscored form of the constant name, but several are not.
 */
package com.pelnenix.util.analytics;

public enum TrackedActionType {
    /**
     * Each argument is the label toString returns, and name() still gives the Java identifier; for
     * example APP_SESSION_STARTED prints as "app_session_started".
     */
    APP_SESSION_STARTED                 ("app_session_started"),
    APP_SESSION_ENDED                   ("app_session_ended"),
    APP_PAGE_VIEWED                     ("app_page_viewed"),

    ACCOUNT_AUTH                        ("account_auth"),
    ACCOUNT_PRIVACY_SETTINGS            ("account_privacy_settings"),

    EVENT_DOWNLOADED                    ("event_downloaded"),
    EVENT_REMOVED                       ("event_removed"),
    EVENT_SESSION_STARTED               ("event_session_started"),
    EVENT_SESSION_ENDED                 ("event_session_ended"),
    EVENT_ITEM_SELECTED                 ("event_item_selected"),
    EVENT_EXTRAS_OPENED                 ("event_extras_opened"),
    EVENT_TWITTER_TWEETS                ("event_twitter_tweets"),
    EVENT_MY_SCHEDULE_VIEWED            ("event_my_schedule_viewed"),
    EVENT_COMPASS_VIEWED                ("event_compass_viewed"),
    EVENT_PAGE_VIEWED                   ("event_page_viewed"),
    EVENT_BANNER_TAPPED                 ("event_banner_tapped"),
    EVENT_NOTE_TAKEN                    ("event_note_taken"),
    EVENT_BOOKMARK_CREATED              ("event_bookmark_created"),
    EVENT_REMINDER_SET                  ("event_reminder_set"),
    EVENT_PHOTO_TAKEN                   ("event_photo_taken"),
    EVENT_PHOTO_VIEWED                  ("event_photo_viewed"),
    EVENT_RATING_TAPPED                 ("event_rating_tapped"),
    EVENT_LOCATION_NAVIGATED            ("event_location_navigated"),
    EVENT_CHECKED_IN                    ("event_checked_in"),
    EVENT_TAG_TAPPED                    ("event_tag_tapped"),
    EVENT_ATTACHMENT_VIEWED             ("event_attachment_viewed"),
    EVENT_EXTERNAL_LINK_VIEWED          ("event_external_link_viewed"),
    EVENT_VIRTUAL_ROOM_ACTION           ("event_virtual_room_action"),
    EVENT_VIDEO_ACTION                  ("event_video_action"),
    /**
     * The label here has no "event_" prefix, unlike the entries around it.
     */
    CLICKED                             ("clicked"),

    EVENT_CONTACT_SHARED                ("event_contact_shared"),
    EVENT_CONTACT_ACCEPTED              ("event_contact_accepted"),
    EVENT_CONTACT_IGNORED               ("event_contact_ignored"),
    EVENT_CONTACT_REMOVED               ("event_contact_removed"),

    /**
     * The label is capitalised ("Event"), unlike the lowercase, underscored labels elsewhere, so
     * anything matching labels by text must keep this exact case.
     */
    EVENT                               ("Event"),

    /**
     * Labels here do not always follow the constant name: EVENT_PUSH_NOTIFICATION_VIEWED prints
     * "event_push_viewed", SHARE_ITEM prints "event_share_item" and WEBCAST_OPENED prints just
     * "opened".
     */
    EVENT_PUSH_NOTIFICATION_VIEWED      ("event_push_viewed"),
    EVENT_MESSAGE_END                   ("event_message_end"),
    EVENT_FILTER_APPLIED                ("event_filter_applied"),
    WEB_VIEW                            ("web_view"),
    QR_SCAN                             ("qr_scan"),
    EVENT_SOCIAL_ACTION                 ("event_social_action"),
    SHARE_ITEM                          ("event_share_item"),
    EVENT_DATA_EXPORT                   ("event_data_export"),
    EVENT_DIALOG_ACTION                 ("event_dialog_action"),
    EVENT_SCHEDULE_ITEM                 ("event_schedule_item"),
    EVENT_SURVEY_ACTION                 ("event_survey_action"),
    EVENT_LEAD_ACTION                   ("event_lead_action"),
    EVENT_ALERT_ACTION                  ("event_alert_action"),
    /**
     * This label and the last two entries use spaces and title case ("Live QA Action", "Event
     * Directory Action", "Profile Action").
     */
    LIVE_QA_ACTION                      ("Live QA Action"),
    SESSION_RESERVATION_ERROR           ("session_reservation_error"),
    WEBCAST_OPENED                      ("opened"),
    EVENT_DIRECTORY_ACTION              ("Event Directory Action"),
    PROFILE_ACTION                      ("Profile Action");

    /**
     * Set once by the constructor for each constant and never changed afterwards.
     */
    private String action;

    TrackedActionType(String action){
        this.action = action;
    }

    @Override
    public String toString() {
        return action;
    }
}
