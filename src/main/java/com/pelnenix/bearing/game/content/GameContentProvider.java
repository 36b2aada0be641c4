/*
 * Serves the game database's tables to other packages as a content provider. A static UriMatcher
 * maps three path shapes to integer codes: "game/<table>/" for lists, "game/<table>/#" for single
 * rows and "game/update/<table>/" for updates. getTableName turns a code back into a table name.
 * Query, insert, delete, update and bulkInsert each first check the caller with
 * verifyPackageIsAllowed, then work on the writable database from the static helper that onCreate
 * creates. Writes that change rows notify observers of the request URI, and query registers its
 * cursor for those notifications.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.contentproviderutil.SecureContentProvider;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends SecureContentProvider {
    private static final String TAG = GameContentProvider.class.getSimpleName();
    private static final String AUTHORITY = "com.pelnenix.appfWcc7C3wLB.game.provider";
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The hundreds digit marks the URI kind (1 list, 2 single row, 3 update) and the last two
     * digits the table. query, delete and update test code / 100 == 2, so any new single-row code
     * must stay in 200–299.
     */
    private static final int ACHIEVEMENTS_LIST = 100;
    private static final int ACHIEVEMENTS_ITEM = 200;
    private static final int CATEGORIES_LIST = 101;
    private static final int CATEGORIES_ITEM = 201;
    private static final int GAME_INFO_LIST = 102;
    private static final int GAME_INFO_ITEM = 202;
    private static final int RULE_ACTIONS_LIST = 103;
    private static final int RULE_ACTIONS_ITEM = 203;
    private static final int PLAYER_PROGRESS_LIST = 104;
    private static final int PLAYER_PROGRESS_ITEM = 204;
    private static final int PLAYER_PROGRESS_UPDATE = 304;
    private static final int PLAYER_LIST = 105;
    private static final int PLAYER_ITEM = 205;
    private static final int PLAYER_UPDATE = 305;
    private static final int PLAYER_ACTIONS_LIST = 106;
    private static final int PLAYER_ACTIONS_ITEM = 206;

    static {
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS_LIST);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENTS_ITEM);

        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES_LIST);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORIES_ITEM);

        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO_LIST);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ITEM);

        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS_LIST);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTIONS_ITEM);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS_LIST);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ITEM);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE);

        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER_LIST);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ITEM);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS_LIST);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTIONS_ITEM);
    }

    private static String getBasePath(String tableName) {
        return "game/" + tableName + "/";
    }

    private static String getItemBasePath(String tableName) {
        return getBasePath(tableName) + "#";
    }

    private static String getUpdateBasePath(String tableName) {
        return "game/update/" + tableName + "/";
    }

    /**
     * Shared by all provider instances and reassigned by each onCreate; it is null until onCreate
     * has run, so no operation may run before that.
     */
    private static GameDatabaseHelper database;

    /**
     * insert builds its returned row URI from this list path, so the result has the shape of a
     * single-row URI.
     */
    public static Uri getUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(tableName));
    }

    public static Uri getUpdateUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A rejected caller gets a null cursor rather than an exception.
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "query")) {
            return null;
        }

        // Resolving the table first means an unmatched URI throws IllegalArgumentException before
        // the id check or any database work.
        String table = getTableName(uri);

        // Item URIs also filter on the row id in their path.
        if (uriMatcher.match(uri) / 100 == 2) {
            // Example: selection "score > ?" with args {"10"} on .../game/player/7 becomes "(score
            // > ?) AND (_id = ?)" with args {"10", "7"}, so the caller's filter is kept and
            // narrowed to that row.
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        // Reads also go through the writable database handle.
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            // the provided Uri is a query, so we need query result change notification
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // The cursor watches the request URI itself, the same URI that the write methods
                // pass to notifyChange.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update codes have a type string; every other URI, matched or not, yields
        // null.
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case PLAYER_UPDATE:
                return "playerUpdateType";
            case PLAYER_PROGRESS_UPDATE:
                return "playerProgressUpdateType";
        }

        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "insert")) {
            return null;
        }

        String table = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // A negative id is treated as a failed insert: the caller gets Uri.EMPTY and no
        // notification is sent.
        long id = db.insert(table, null, values);

        Uri insertedUri = Uri.EMPTY;
        if (id >= 0) {
            // Built from the table's list URI, not the request URI, so an insert through an update
            // URI still returns .../game/<table>/<id>.
            insertedUri = ContentUris.withAppendedId(getUri(table), id);
            notifyChange(uri);
        }

        return insertedUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "delete")) {
            return 0;
        }

        String table = getTableName(uri);
        // Same single-row narrowing as in query; without it a delete on .../game/player/7 would
        // apply only the caller's selection.
        if (uriMatcher.match(uri) / 100 == 2) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsDeleted = 0;

        // Any failure in the delete is logged and then reaches the caller, as in update.
        try {
            rowsDeleted = db.delete(table, selection, selectionArgs);
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
            throw e;
        }

        // No notification when nothing was removed, so observers don't requery after a no-op
        // delete.
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "update")) {
            return 0;
        }

        String table = getTableName(uri);
        // Update URIs (3xx) fall outside this check and act on the caller's selection only, like
        // list URIs.
        if (uriMatcher.match(uri) / 100 == 2) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsUpdated = db.update(table, values, selection, selectionArgs);

        if (rowsUpdated > 0) {
            notifyChange(uri);
        }

        return rowsUpdated;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // Checked under the same "insert" operation name as single inserts.
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "insert")) {
            return 0;
        }

        String table = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsAdded = 0;
        // All rows share one transaction, so they are committed together or not at all.
        db.beginTransaction();

        try {
            for (ContentValues value : values) {
                // insertOrThrow makes a failing row throw: control leaves through finally without
                // setTransactionSuccessful, so the rows already inserted are rolled back and the
                // exception reaches the caller.
                long id = db.insertOrThrow(table, null, value);
                // A negative id only stops the loop; rows inserted before it are still committed,
                // and the returned count includes only those.
                if (id < 0) {
                    break;
                }
                rowsAdded++;
            }

            // This commits and notifies even for an empty array.
            db.setTransactionSuccessful();
            notifyChange(uri);
        } finally {
            // Runs on every path, committing if the transaction was marked successful and rolling
            // back otherwise.
            db.endTransaction();
        }

        return rowsAdded;
    }

    /**
     * Update codes map to the same table as their list and single-row codes; the URI kind only
     * changes the id filtering and getType.
     */
    private String getTableName(Uri uri) {
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case ACHIEVEMENTS_LIST:
            case ACHIEVEMENTS_ITEM:
                return "achievements";
            case CATEGORIES_LIST:
            case CATEGORIES_ITEM:
                return "categories";
            case GAME_INFO_LIST:
            case GAME_INFO_ITEM:
                return "game_info";
            case RULE_ACTIONS_LIST:
            case RULE_ACTIONS_ITEM:
                return "rule_actions";
            case PLAYER_PROGRESS_LIST:
            case PLAYER_PROGRESS_ITEM:
            case PLAYER_PROGRESS_UPDATE:
                return "player_progress";
            case PLAYER_LIST:
            case PLAYER_ITEM:
            case PLAYER_UPDATE:
                return "player";
            case PLAYER_ACTIONS_LIST:
            case PLAYER_ACTIONS_ITEM:
                return "player_actions";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Nullable
    private ContentResolver getContentResolver() {
        if (getContext() == null) {
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException e) {
                // ignored: a failed change notification must not fail the data operation
            }
        }
    }

    /**
     * Only delegates to the inherited check.
     */
    @Override
    public boolean verifyPackageIsAllowed(String callingPackage, String tag, String operation) {
        return super.verifyPackageIsAllowed(callingPackage, tag, operation);
    }
}
