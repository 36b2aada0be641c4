package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Work run inside one database transaction; returning true commits it.
 */
public abstract class DBTransaction {
    /**
     * Returning false rolls back everything done through db, and so does a thrown exception.
     */
    public abstract boolean runWithDb(SQLiteDatabaseHolder db);
}
