package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Opens the app database and the database of each downloaded event. Both are created from the
 * schema files shipped in assets/schema (app.sql, event.sql).
 */
public class StorageManager {
    private static StorageManager instance;

    private final Context context;
    private final SchemaOpenHelper appDatabase;
    private final Map<String, SchemaOpenHelper> eventDatabases = new HashMap<>();
    private final DatabaseQueryHelper databaseQueryHelper = new DatabaseQueryHelper(this);

    private StorageManager(Context context) {
        this.context = context;
        appDatabase = new SchemaOpenHelper(context, "app.db", "schema/app.sql");
    }

    /**
     * A new application context (a new process or test run) gets its own databases.
     */
    public static synchronized StorageManager getInstance() {
        Context context = ApplicationDelegate.getContext();
        // Compared by identity, so only the very same context object keeps reusing the open
        // helpers.
        if (instance == null || instance.context != context) {
            instance = new StorageManager(context);
        }
        return instance;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return databaseQueryHelper;
    }

    /**
     * The selected event's database, or null when no event is selected.
     */
    @Nullable
    public SQLiteDatabaseHolder getWritableDatabase() {
        return getDatabase(DBContext.DBContextType.EVENT);
    }

    @Nullable
    public SQLiteDatabaseHolder getDatabase(DBContext.DBContextType dbContextType) {
        if (dbContextType == DBContext.DBContextType.APP) {
            return getAppDatabase();
        }
        String eventOid = Event.getSelectedEventOid();
        // A null or empty oid means no selected event, so the result is null rather than a
        // database with an empty name.
        return eventOid == null || eventOid.isEmpty() ? null : getEventDatabase(eventOid);
    }

    public SQLiteDatabaseHolder getAppDatabase() {
        // Each call wraps the helper's cached connection in a new holder; the first call creates
        // or upgrades app.db.
        return new SQLiteDatabaseHolder(appDatabase.getWritableDatabase());
    }

    public synchronized SQLiteDatabaseHolder getEventDatabase(String eventOid) {
        SchemaOpenHelper helper = eventDatabases.get(eventOid);
        // One helper per event is kept, so its connection is reused and deleteEventDatabase can
        // close it.
        if (helper == null) {
            helper = new SchemaOpenHelper(context, eventDatabaseName(eventOid), "schema/event.sql");
            eventDatabases.put(eventOid, helper);
        }
        return new SQLiteDatabaseHolder(helper.getWritableDatabase());
    }

    /**
     * Closes and removes the event's database file; returns whether a file was deleted.
     */
    public synchronized boolean deleteEventDatabase(String eventOid) {
        // Closed before the file is deleted, so no open connection still points at it.
        SchemaOpenHelper helper = eventDatabases.remove(eventOid);
        if (helper != null) {
            helper.close();
        }
        return context.deleteDatabase(eventDatabaseName(eventOid));
    }

    static String eventDatabaseName(String eventOid) {
        return "event_" + eventOid + ".db";
    }

    /**
     * Creates its database from a schema asset: statements separated by ";" at the end of a line.
     * A database of an older schema version is dropped and made again.
     */
    public static class SchemaOpenHelper extends SQLiteOpenHelper {
        private final Context context;
        private final String schemaAsset;

        public SchemaOpenHelper(Context context, String name, String schemaAsset) {
            // All databases share SCHEMA_VERSION, so raising it recreates app.db and every event
            // database when each is next opened.
            super(context, name, null, DataMigrationManager.SCHEMA_VERSION);
            this.context = context;
            this.schemaAsset = schemaAsset;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String schema;
            try (InputStream in = context.getAssets().open(schemaAsset);
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // The \A delimiter reads the whole asset as one token; an empty asset gives an
                // empty schema.
                schema = scanner.hasNext() ? scanner.next() : "";
            } catch (IOException e) {
                throw new IllegalStateException("Missing schema " + schemaAsset, e);
            }
            // a database of an older (or no) version is made again from the schema
            DataMigrationManager.dropAll(db);
            // Splits only at a ";" that ends a line. Example: "CREATE TABLE a (x);\nCREATE TABLE b
            // (y);" gives two statements.
            for (String statement : schema.split(";\\s*(\\r?\\n|$)")) {
                // Whole-line -- comments are removed, and a chunk left empty, such as the text
                // after the last ";", is skipped.
                String sql = statement.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!sql.isEmpty()) {
                    db.execSQL(sql);
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no stepwise migration: any upgrade drops everything and rebuilds it, so
            // stored rows are lost.
            onCreate(db);
        }
    }
}
