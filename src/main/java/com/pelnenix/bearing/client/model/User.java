package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's user: one row of "users" in the app database (the account and its app-level token),
 * and a profile per event the user signed in to (table "user_event_profiles": the attendee's
 * ident, names, custom fields, visibility and the event's access token). Profile fields are read
 * from the selected event's profile first.
 */
@DBContext(DBContext.DBContextType.APP)
public class User extends SyncObject {
    public static final String TABLE_NAME = "users";

    private static User instance;

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Synchronized so concurrent first calls share one instance. With no stored row this is a new,
     * unsaved User.
     */
    public static synchronized User getInstance() {
        if (instance == null) {
            User stored = findFirstByCriteria(User.class, null);
            instance = stored != null ? stored : new User();
        }
        return instance;
    }

    /** An event profile: a row of "user_event_profiles", keyed by event_oid. */
    @DBContext(DBContext.DBContextType.APP)
    public static class EventProfile extends SyncObject {
        @Override
        public String getTableName() {
            return "user_event_profiles";
        }
    }

    @Nullable
    private EventProfile profileFor(@Nullable String eventOid) {
        // A null event oid means no profile, and no query is made.
        return eventOid == null ? null : findFirstByField(EventProfile.class, "event_oid", eventOid);
    }

    /** The selected event's profile value for [key], else the user's own. */
    private String profileValue(String key) {
        EventProfile profile = profileFor(Event.getSelectedEventOid());
        String value = profile == null ? null : profile.getAsString(key);
        // A profile value wins only when it is non-null. Otherwise the users row's value is used.
        return value != null ? value : getAsString(key);
    }

    /**
     * Never null: an empty string when neither the profile nor the user row has an ident.
     */
    public String getIdent() { String ident = profileValue("ident"); return ident == null ? "" : ident; }

    /**
     * While the selected event has a profile, this is that profile row's oid column, not the users
     * row's.
     */
    @Override
    public String getOid() { return profileValue(COL_OID); }

    public String getFirstName() { return profileValue("first_name"); }

    public String getLastName() { return profileValue("last_name"); }

    public String getRegistrationEmail() { return profileValue("registration_email"); }

    public String getInvitationExtRef() { return profileValue("invitation_ext_ref"); }

    public String getInvitationSource() { return profileValue("invitation_source"); }

    /**
     * This and canPreviewEvents read only the users row, never an event profile.
     */
    public String getMetricId() { return getAsString("metric_id"); }

    public boolean canPreviewEvents() { return getAsBoolean("can_preview_events"); }

    /** The custom registration fields of the selected event's profile (a JSON object). */
    @Nullable
    public Map<String, String> getCustomFieldsMap() {
        String fields = profileValue("custom_fields");
        // Empty or absent fields give null. An empty JSON object gives an empty map.
        if (TextUtils.isEmpty(fields)) return null;
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(fields);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Non-string values, such as numbers or booleans, are stored in their string form.
                map.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            // Malformed JSON gives null, never a partly filled map.
            return null;
        }
        return map;
    }

    @Nullable
    private static AccessTokenInfo tokenInfo(@Nullable String json) {
        try {
            // Empty or malformed token JSON counts as no token.
            return TextUtils.isEmpty(json) ? null : new AccessTokenInfo(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The app-level token, not tied to one event. */
    @Nullable
    public AccessTokenInfo getAppAccessTokenInfo() {
        return tokenInfo(getAsString("access_token_info"));
    }

    public void setAppAccessTokenInfo(@Nullable AccessTokenInfo accessTokenInfo) {
        // Null clears the stored token. The change is saved at once.
        put("access_token_info", accessTokenInfo == null ? null : accessTokenInfo.toString());
        save();
    }

    /** The selected event's token, else the app-level one. */
    @Nullable
    public AccessTokenInfo getAccessTokenInfo() {
        EventProfile profile = profileFor(Event.getSelectedEventOid());
        // A profile without a readable token falls back to the app-level token.
        AccessTokenInfo info = profile == null ? null : tokenInfo(profile.getAsString("access_token_info"));
        return info != null ? info : getAppAccessTokenInfo();
    }

    @Nullable
    public String getAccessToken() {
        AccessTokenInfo info = getAccessTokenInfo();
        // An empty token string counts as no token.
        return info == null || info.getAccessToken().isEmpty() ? null : info.getAccessToken();
    }

    public boolean isAuthenticatedInEvent(@Nullable String eventOid) {
        EventProfile profile = profileFor(eventOid);
        // Signed in to an event means its profile holds token JSON that parses.
        return profile != null && tokenInfo(profile.getAsString("access_token_info")) != null;
    }

    /**
     * Whether the user shows on the event's attendee list: as their own row of the selected event's
     * attendees says when there is one (AttendeeVisibilityRequest keeps it), else as the profile says.
     */
    public boolean isVisibleOnAttendeeList(@Nullable String eventOid) {
        EventProfile profile = profileFor(eventOid);
        if (profile == null) return false;
        String ident = profile.getAsString("ident");
        // eventOid is non-null here, because profileFor returns null for null. The attendee row is
        // consulted only for the selected event; for any other event the profile decides.
        Attendee attendee = ident != null && eventOid.equals(Event.getSelectedEventOid()) ? findFirstByField(Attendee.class, "ident", ident) : null;
        return (attendee != null ? attendee : profile).getAsBoolean("visible_on_attendee_list");
    }

    public boolean isBlockedFromEvent(@Nullable String eventOid) {
        EventProfile profile = profileFor(eventOid);
        return profile != null && profile.getAsBoolean("blocked_from_event");
    }

    /**
     * Stores the profile the server sent for the user in [eventOid]; its "access_token_info"
     * (the token JSON) signs the user in to that event.
     */
    public void saveEventProfile(String eventOid, JSONObject profileJson) {
        EventProfile profile = profileFor(eventOid);
        if (profile == null) profile = new EventProfile();
        // event_oid is put after setFromJSON so the JSON cannot overwrite the key that profileFor
        // looks rows up by.
        profile.setFromJSON(profileJson);
        profile.put("event_oid", eventOid);
        profile.save();
    }

    public void saveAccessTokenFromSecureLogin(AccessTokenInfo accessTokenInfo, String eventOid) {
        EventProfile profile = profileFor(eventOid);
        if (profile == null) profile = new EventProfile();
        // Only the key and the token are set. Other fields of an existing profile are kept.
        profile.put("event_oid", eventOid);
        profile.put("access_token_info", accessTokenInfo.toString());
        profile.save();
    }

    /** Signs the user out of the event, dropping its profile and token. */
    public void clearEventProfile(String eventOid) {
        EventProfile profile = profileFor(eventOid);
        // Does nothing when the event has no profile.
        if (profile != null) profile.delete();
    }
}
