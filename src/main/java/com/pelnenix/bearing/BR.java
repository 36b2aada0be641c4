package com.pelnenix.bearing;

/**
 * The data-binding variable ids (written by hand; the data-binding compiler makes this class in a
 * Gradle build).
 */
public class BR {
    /**
     * Id 0 stands for all variables: notifying it refreshes every binding expression.
     */
    public static final int _all = 0;
    public static final int card = 1;
    public static final int countdown = 2;
    public static final int lockup = 3;
    public static final int quickLinks = 4;
    // the schedule item form and attendee picker (schedule)
    public static final int attendee = 101;
    public static final int isRemovable = 102;
    public static final int invitees = 103;
    public static final int timeZoneHeaderText = 104;
    public static final int startTime = 105;
    public static final int startDate = 106;
    public static final int endTime = 107;
    public static final int endDate = 108;
    public static final int usableReminders = 109;
    public static final int newScheduleItem = 110;
    public static final int title = 111;
    public static final int location = 112;
    public static final int description = 113;
    /**
     * Out of sequence but unique. DataBinderMapperImpl.convertBrIdToString maps a value back to
     * one field, so no two ids may share a value.
     */
    public static final int viewModel = 56;
}
