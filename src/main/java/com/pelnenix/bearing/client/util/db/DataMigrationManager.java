package com.pelnenix.bearing.client.util.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the schema version of the stored databases. A database made by an older version is
 * recreated from the shipped schema the next time it is opened.
 */
public class DataMigrationManager {
    /** Raise when a schema file changes in a way existing databases must pick up. */
    public static final int SCHEMA_VERSION = 1;

    private static final DataMigrationManager instance = new DataMigrationManager();

    public static DataMigrationManager getInstance() {
        return instance;
    }

    /**
     * True while the app database on disk is still of an older schema version, that is until it
     * has been opened and recreated.
     */
    public boolean databaseRecopyNeeded() {
        File file = ApplicationDelegate.getContext().getDatabasePath("app.db");
        if (!file.exists()) {
            return false;
        }
        // Opened directly, not through SchemaOpenHelper, so checking the version never recreates
        // the database itself.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return db.getVersion() < SCHEMA_VERSION;
        }
    }

    /**
     * Drops every user table and view; sqlite_ internals and the framework's android_metadata
     * table are left alone.
     */
    static void dropAll(SQLiteDatabase db) {
        // Names are collected first and dropped only after the cursor closes, so sqlite_master
        // isn't changed while it is being read.
        List<String[]> objects = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('table', 'view') AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                objects.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        }
        for (String[] object : objects) {
            db.execSQL("DROP " + object[0] + " IF EXISTS \"" + object[1] + "\"");
        }
    }
}
