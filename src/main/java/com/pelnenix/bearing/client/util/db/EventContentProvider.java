package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.List;

/**
 * The content of the downloaded events: content://AUTHORITY/eventOid/entity/name[/oid] for a table
 * and content://AUTHORITY/eventOid/list/name[/...] for a list (a table or view; later segments,
 * such as a schedule date, are for observers and don't filter). A name reads "-" as "_":
 * "launch-items" is the table launch_items.
 */
public class EventContentProvider extends TableContentProvider {
    public static final String AUTHORITY = "com.pelnenix.appfWcc7C3wLB.event.provider";

    /** Without an event, the selected event's. */
    public static Uri.Builder buildListUri(@Nullable Event event, String listName) {
        return eventUri(event == null ? Event.getSelectedEventOid() : event.getOid()).appendPath("list").appendPath(listName);
    }

    public static Uri.Builder buildEntityUri(Event event, String entityName) {
        return buildEntityUri(event.getOid(), entityName);
    }

    public static Uri.Builder buildEntityUri(String eventOid, String entityName) {
        return eventUri(eventOid).appendPath("entity").appendPath(entityName);
    }

    private static Uri.Builder eventUri(@Nullable String eventOid) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(eventOid == null ? "" : eventOid);
    }

    /**
     * Tells the observers of [uri], and those of the event itself (its badges and menus), that the
     * event's content changed.
     */
    public static void notifyForUri(Uri uri, Event event, ContentResolver contentResolver) {
        // The event URI is notified too, so observers of the event row in AppContentProvider hear
        // content changes.
        contentResolver.notifyChange(uri, null);
        contentResolver.notifyChange(AppContentProvider.getEventUri(event), null);
    }

    private static List<String> segments(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // A URI needs the event oid, then entity or list, then a name; anything else is refused.
        if (segments.size() < 3 || !("entity".equals(segments.get(1)) || "list".equals(segments.get(1)))) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return segments;
    }

    @Override
    protected SQLiteDatabaseHolder databaseFor(Uri uri) {
        // Uses the event oid in the URI, not the selected event, and creates that database from
        // the schema if needed.
        return StorageManager.getInstance().getEventDatabase(segments(uri).get(0));
    }

    @Override
    protected String tableFor(Uri uri) {
        // Example: launch-items reads the table launch_items.
        return segments(uri).get(2).replace('-', '_');
    }

    @Nullable
    @Override
    protected String oidFor(Uri uri) {
        List<String> segments = segments(uri);
        // Only entity URIs name a row; list URIs ignore later segments such as a schedule date.
        return "entity".equals(segments.get(1)) && segments.size() > 3 ? segments.get(3) : null;
    }
}
