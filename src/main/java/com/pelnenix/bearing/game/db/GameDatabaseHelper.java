/*
 * Opens game.db, which StorageManager.SchemaOpenHelper builds from the schema/game.sql asset, and
 * hands it out wrapped in SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * The game database (game.db), created from assets/schema/game.sql.
 */
public class GameDatabaseHelper {
    private final StorageManager.SchemaOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new StorageManager.SchemaOpenHelper(context, "game.db", "schema/game.sql");
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // Each call wraps the helper's writable database in a new holder.
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
