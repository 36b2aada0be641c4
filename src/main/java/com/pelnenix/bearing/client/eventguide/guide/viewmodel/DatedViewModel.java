/*
 * Base for guide rows that show two time strings, a weekday, a name and an optional location.
 * Subclasses fill these through the setters and supply navigateToDetailPage. Each instance builds
 * two formatters in its constructor, and subclasses read them through the getters to format their
 * times. Strings start empty, showDayOfWeek and showBottomPadding start true, and showLocation
 * starts false.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel;

import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A guide row dated by times (time info 1 and 2, the day of week), with a name and optional
 * location (layout guide_card_schedule_base). Times and dates are formatted in the selected
 * event's preferred time zone.
 */
public abstract class DatedViewModel {
    private String timeInfo1 = "";
    private String timeInfo2 = "";
    private String dayOfWeek = "";
    private String name = "";
    private String locationName = "";
    private boolean showLocation;
    private boolean showDayOfWeek = true;
    private boolean showBottomPadding = true;
    private final DateFormat timeFormat;
    private final DateFormat dateFormat;

    public DatedViewModel() {
        // The zone is read once per instance. A row built before the selected event changes keeps
        // formatting in the old event's zone.
        TimeZone timeZone = TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent());
        // Follows the device's 12- or 24-hour setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(ApplicationDelegate.getContext());
        timeFormat.setTimeZone(timeZone);
        // A short month and day in the default locale, for example "Mar 5" in English.
        dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
    }

    public abstract void navigateToDetailPage(View view);

    public String getTimeInfo1() { return timeInfo1; }

    public void setTimeInfo1(String timeInfo1) { this.timeInfo1 = timeInfo1; }

    public String getTimeInfo2() { return timeInfo2; }

    public void setTimeInfo2(String timeInfo2) { this.timeInfo2 = timeInfo2; }

    public String getDayOfWeek() { return dayOfWeek; }

    public void setDayOfWeek(String dayOfWeek) { this.dayOfWeek = dayOfWeek; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getLocationName() { return locationName; }

    public void setLocationName(String locationName) { this.locationName = locationName; }

    public boolean getShowLocation() { return showLocation; }

    public void setShowLocation(boolean showLocation) { this.showLocation = showLocation; }

    public boolean getShowDayOfWeek() { return showDayOfWeek; }

    public void setShowDayOfWeek(boolean showDayOfWeek) { this.showDayOfWeek = showDayOfWeek; }

    public boolean getShowBottomPadding() { return showBottomPadding; }

    public void setShowBottomPadding(boolean showBottomPadding) { this.showBottomPadding = showBottomPadding; }

    public DateFormat getTimeFormat() { return timeFormat; }

    public DateFormat getDateFormat() { return dateFormat; }
}
