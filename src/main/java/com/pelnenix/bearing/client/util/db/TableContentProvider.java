/*
 * Implements query, insert, update and delete for subclasses that only map a URI to a database, a
 * table and an optional row oid. When the URI names a row, withOid and withOidArg add an oid test
 * to the caller's selection and append the oid as the last argument, so both must always be
 * applied together. Successful writes notify the written URI, and query cursors watch that same
 * URI.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * A content provider over database tables: each URI names a database, a table and optionally one
 * row by its oid. Changes are notified on the URI written to.
 */
public abstract class TableContentProvider extends ContentProvider {

    protected abstract SQLiteDatabaseHolder databaseFor(Uri uri);

    protected abstract String tableFor(Uri uri);

    /** The row oid the URI names, or null for the whole table. */
    @Nullable
    protected abstract String oidFor(Uri uri);

    protected String oidColumnFor(Uri uri) {
        return "oid";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The oid test goes last to match the appended argument, e.g. "a = ?" becomes "(a = ?) AND oid
     * = ?"; the brackets keep an OR in the caller's selection from escaping the test.
     */
    private String withOid(Uri uri, String selection) {
        if (oidFor(uri) == null) return selection;
        String byOid = oidColumnFor(uri) + " = ?";
        return TextUtils.isEmpty(selection) ? byOid : "(" + selection + ") AND " + byOid;
    }

    private String[] withOidArg(Uri uri, String[] selectionArgs) {
        String oid = oidFor(uri);
        if (oid == null) return selectionArgs;
        // A null argument array counts as empty: args ["x"] with oid "7" give ["x", "7"].
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 0, count);
        args[count] = oid;
        return args;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = databaseFor(uri).query(tableFor(uri), projection, withOid(uri, selection), withOidArg(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id = databaseFor(uri).insert(tableFor(uri), null, values);
        // A failed insert returns -1; the caller then gets null and no change is notified.
        if (id < 0) return null;
        notifyChange(uri);
        // The returned URI names the new row by its inserted oid value when there is one,
        // otherwise by the SQLite row id.
        String oid = values.getAsString(oidColumnFor(uri));
        return uri.buildUpon().appendPath(oid != null ? oid : String.valueOf(id)).build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = databaseFor(uri).update(tableFor(uri), values, withOid(uri, selection), withOidArg(uri, selectionArgs));
        if (rows > 0) notifyChange(uri);
        return rows;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rows = databaseFor(uri).delete(tableFor(uri), withOid(uri, selection), withOidArg(uri, selectionArgs));
        if (rows > 0) notifyChange(uri);
        return rows;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
