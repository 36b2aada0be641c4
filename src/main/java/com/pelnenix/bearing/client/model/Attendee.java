package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An attendee of the event (table "attendees"); model/Attendee.kt adds mergeContact.
 */
public class Attendee extends SyncObject {
    public static final String TABLE_NAME = "attendees";
    /**
     * Shared by COLUMNS and getMessagingId.
     */
    public static final String COL_MESSAGING_ID = "messaging_id";

    /** The columns of the attendee list, as read from the table. */
    public static final String[] COLUMNS = {COL_ID, COL_OID, "ident", "first_name", "last_name", "suffix",
            "title", "company", "email", COL_MESSAGING_ID, "visible_on_attendee_list"};

    /** The name orders: first name first, or last name first. */
    public enum AttendeeDisplayOrder { fnln, lnfn }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public String getIdent() { return getAsString("ident"); }

    public String getMessagingId() { return getAsString(COL_MESSAGING_ID); }

    public String getName() { return getOrderedDisplayName(AttendeeDisplayOrder.fnln); }

    public void setVisibleOnAttendeeList(boolean visible) { put("visible_on_attendee_list", visible); }

    /**
     * "First Last, Suffix" or "Last, First, Suffix"; missing parts are left out.
     */
    public String getOrderedDisplayName(AttendeeDisplayOrder order) {
        String first = getAsString("first_name");
        String last = getAsString("last_name");
        List<String> parts = new ArrayList<>();
        // fnln joins first and last into one part ("Jane Doe, Jr."); lnfn keeps them apart, so
        // each gets a comma ("Doe, Jane, Jr.").
        if (order == AttendeeDisplayOrder.fnln) {
            String name = TextUtils.join(" ", nonEmpty(first, last));
            // With no first or last name the result is just the suffix, or "".
            if (!name.isEmpty()) parts.add(name);
        } else {
            parts.addAll(nonEmpty(last, first));
        }
        parts.addAll(nonEmpty(getAsString("suffix")));
        return TextUtils.join(", ", parts);
    }

    /**
     * Drops both null and "".
     */
    private static List<String> nonEmpty(String... values) {
        List<String> list = new ArrayList<>();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) list.add(value);
        }
        return list;
    }
}
