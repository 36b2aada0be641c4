/*
 * Each constant carries a lowercase string, and toString returns it; TrackedParameterMap.toJSON
 * sends enum values through toString, so ACTION_CONTEXT_MY_NOTES is reported as "my_notes", not as
 * the constant's name.
 */
package com.pelnenix.util.analytics;

/**
 * Where a tracked action happened, sent as its ACTION_CONTEXT; toString() gives the reported value.
 */
public enum TrackedParameterContext {
    /**
     * Every string is the name without its ACTION_CONTEXT_ or EVENT_DIRECTORY_CONTEXT_ prefix, in
     * lowercase.
     */
    ACTION_CONTEXT_DETAIL                       ("detail"),
    ACTION_CONTEXT_DIRECTORY_LIST               ("directory_list"),
    ACTION_CONTEXT_EVENT_GUIDE                  ("event_guide"),
    ACTION_CONTEXT_LIST                         ("list"),
    ACTION_CONTEXT_MY_NOTES                     ("my_notes"),
    ACTION_CONTEXT_MY_SCHEDULE                  ("my_schedule"),
    ACTION_CONTEXT_NAX_EVENT_GUIDE              ("nax_event_guide"),
    ACTION_CONTEXT_SCHEDULE_VIEW                ("schedule_view"),

    EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE  ("current_and_future"),
    EVENT_DIRECTORY_CONTEXT_PAST                ("past"),
    EVENT_DIRECTORY_CONTEXT_SEARCH              ("search");

    private String context;

    TrackedParameterContext(String context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return context;
    }
}
