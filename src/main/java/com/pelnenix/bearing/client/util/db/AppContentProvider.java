/*
 * Maps content URIs onto the app database for TableContentProvider: the first path segment is the
 * table, and an optional second segment is one row's oid. EventContentProvider also notifies
 * getEventUri when an event's content changes, so observers of that event row hear about its data.
 */
package com.pelnenix.bearing.client.util.db;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * The app database's tables: content://AUTHORITY/table[/oid], e.g. the events with their
 * is_downloaded state.
 */
public class AppContentProvider extends TableContentProvider {
    public static final String AUTHORITY = "com.pelnenix.appfWcc7C3wLB.app.provider";

    public static Uri getEventsUri() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(Event.TABLE_NAME).build();
    }

    public static Uri getEventUri(Event event) {
        return getEventsUri().buildUpon().appendPath(event.getOid()).build();
    }

    @Override
    protected SQLiteDatabaseHolder databaseFor(Uri uri) {
        return StorageManager.getInstance().getAppDatabase();
    }

    @Override
    protected String tableFor(Uri uri) {
        if (uri.getPathSegments().isEmpty()) throw new IllegalArgumentException("Unknown URI: " + uri);
        return uri.getPathSegments().get(0);
    }

    @Nullable
    @Override
    protected String oidFor(Uri uri) {
        // For table/42 this gives "42"; a URI with only a table gives null, which addresses the
        // whole table.
        return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
    }
}
