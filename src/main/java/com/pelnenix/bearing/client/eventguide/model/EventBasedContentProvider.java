package com.pelnenix.bearing.client.eventguide.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.TableContentProvider;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * A provider for one table of the event databases: content://authority/eventOid/path[/oid]
 * reads and writes that table in the database of the event the URI names.
 */
public abstract class EventBasedContentProvider extends TableContentProvider {

    public static Uri.Builder getUri(@NonNull String authority, @NonNull String eventOid, @NonNull String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendPath(path);
    }

    public abstract String getTableName();

    public abstract String getOidColumn();

    @Override
    protected SQLiteDatabaseHolder databaseFor(Uri uri) {
        return StorageManager.getInstance().getEventDatabase(eventOidFor(uri));
    }

    @Override
    protected String tableFor(Uri uri) {
        return getTableName();
    }

    @Nullable
    @Override
    protected String oidFor(Uri uri) {
        // Only a third segment names a row; with two segments, the whole table is meant.
        return uri.getPathSegments().size() > 2 ? uri.getPathSegments().get(2) : null;
    }

    @Override
    protected String oidColumnFor(Uri uri) {
        return getOidColumn();
    }

    private static String eventOidFor(Uri uri) {
        // Fewer than two segments cannot name both an event and a path, so the URI is rejected.
        if (uri.getPathSegments().size() < 2) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return uri.getPathSegments().get(0);
    }
}
