package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event stored in the app database (table "events"). The selected event is the one whose
 * database {@link DBContext.DBContextType#EVENT} means.
 */
@DBContext(DBContext.DBContextType.APP)
public class Event extends SyncObject {
    public static final String TABLE_NAME = "events";

    /** The event features the code checks, by their key in the "features" list. */
    public enum Feature {
        /**
         * Keys are the lowercase names: MY_SCHEDULE matches "my_schedule".
         */
        GAME, ATTENDEE_APPOINTMENTS, HIDE_EVENT_SCHEDULE, SURVEY, POLL, MY_SCHEDULE, MESSAGING, MY_STUFF;

        public String key() {
            return name().toLowerCase(Locale.US);
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static Event fromJSON(@Nullable JSONObject json) {
        Event event = new Event();
        event.setFromJSON(json);
        return event;
    }

    // ---- the selected event ----

    @Nullable
    public static String getSelectedEventOid() {
        return PreferencesHelper.getSelectedEventOid();
    }

    @Nullable
    public static Event getSelectedEvent() {
        return findFirstByOid(Event.class, getSelectedEventOid());
    }

    /**
     * Makes [event] (null: none) the selected event, whose database EVENT means from now on.
     */
    public static void setSelectedEvent(@Nullable Event event) {
        // Null clears the selection.
        PreferencesHelper.setSelectedEventOid(event == null ? null : event.getOid());
    }

    /** The selected event's zone; null only when no event is selected. */
    public static TimeZone getSelectedEventTimeZone() {
        Event event = getSelectedEvent();
        return event == null ? null : event.timeZone();
    }

    /**
     * Whether [event], the selected event as the server now sends it, differs from the stored one.
     * A changed event takes over the stored row's local state, so saving it updates that row.
     */
    public static boolean updateSelectedEvent(Event event) {
        Event stored = getSelectedEvent();
        // When nothing is stored or the oid differs, false is returned and the event is left
        // untouched.
        if (stored == null || !stored.getOid().equals(event.getOid())) {
            return false;
        }
        // Only keys present in both are compared, and updated_by is ignored, so a change of editor
        // alone does not count.
        for (String key : event.contentValues.keySet()) {
            // only stored columns count; a boolean is stored as 1 or 0
            if (stored.contentValues.containsKey(key) && !"updated_by".equals(key)
                    && !stored(event.contentValues.get(key)).equals(stored(stored.contentValues.get(key)))) {
                // Takes the stored id, so saving updates that row, and keeps the download flag,
                // which the server's copy would otherwise reset.
                event.contentValues.put(COL_ID, stored.getId());
                event.setDownloaded(stored.isDownloaded());
                return true;
            }
        }
        return false;
    }

    private static String stored(Object value) {
        // Booleans compare as the "1"/"0" stored in the table; null on both sides gives "null",
        // which is equal.
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }

    // ---- fields ----

    public String getName() { return getAsString("name"); }

    public String getShortName() { return getAsString("short_name"); }

    /** The features list as sent by the server, a JSON array of feature keys. */
    public String getFeatures() { return getAsString("features"); }

    public String getAppointmentMode() { return getAsString("appointment_mode"); }

    public String getEventThumbUrl() { return getAsString("event_thumb_url"); }

    public String getUpdatedBy() { return getAsString("updated_by"); }

    public void setUpdatedBy(String updatedBy) { put("updated_by", updatedBy); }

    public boolean isPreview() { return getAsBoolean("is_preview"); }

    public boolean isLoginRequired() { return getAsBoolean("is_login_required"); }

    public boolean isDownloaded() { return getAsBoolean("is_downloaded"); }

    public void setDownloaded(boolean downloaded) { put("is_downloaded", downloaded); }

    public boolean featureEnabled(Feature feature) {
        String features = getFeatures();
        // No features list means no feature.
        if (features == null) return false;
        JSONArray array = new JSONArray();
        try {
            // A JSON array is tried first; otherwise a plain list such as "poll, survey" is read.
            array = new JSONArray(features);
        } catch (org.json.JSONException e) {
            // a plain comma separated list
            for (String key : features.split(",")) array.put(key.trim());
        }
        for (int i = 0; i < array.length(); i++) {
            if (feature.key().equals(array.optString(i))) return true;
        }
        return false;
    }

    public boolean isMyScheduleEnabled() { return featureEnabled(Feature.MY_SCHEDULE); }

    public boolean isMessagingEnabled() { return featureEnabled(Feature.MESSAGING); }

    /** The event's own time zone ("time_zone", e.g. "America/New_York"), or null if unset. */
    @Nullable
    public TimeZone timeZone() {
        String id = getAsString("time_zone");
        // An id the platform does not know gives GMT.
        return id == null || id.isEmpty() ? null : TimeZone.getTimeZone(id);
    }

    @Nullable
    public Date getStartDatetime() { return parseDate(getAsString("start_datetime")); }

    @Nullable
    public Date getEndDatetime() { return parseDate(getAsString("end_datetime")); }

    public boolean hasStarted() {
        Date start = getStartDatetime();
        // A start equal to now counts as started; an end equal to now has not ended.
        return start != null && !start.after(new Date());
    }

    public boolean hasEnded() {
        Date end = getEndDatetime();
        return end != null && end.before(new Date());
    }

    /**
     * Reads "yyyy-MM-dd'T'HH:mm:ss" with an optional offset or "Z"; without one the time is the
     * event's local time.
     */
    @Nullable
    private Date parseDate(@Nullable String value) {
        if (value == null || value.isEmpty()) return null;
        // A space between date and time is accepted as well as "T".
        String text = value.replace(' ', 'T');
        // Accepted zones are "Z", "+05:30" and "+0530".
        boolean hasZone = text.endsWith("Z") || text.matches(".*[+-]\\d\\d:?\\d\\d$");
        SimpleDateFormat format = new SimpleDateFormat(hasZone ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        TimeZone zone = timeZone();
        // With no zone in the text and none on the event, the device's default zone is used.
        if (!hasZone && zone != null) format.setTimeZone(zone);
        try {
            // Fractional seconds such as ".123" are removed first, since neither pattern reads
            // them.
            return format.parse(text.replaceAll("\\.\\d+", ""));
        } catch (ParseException e) {
            return null;
        }
    }
}
