/*
 * Wraps one SQLiteDatabase and passes each query, write, SQL statement and transaction call
 * straight to it, so callers work with this type rather than the platform class. getDatabase
 * exposes the wrapped instance, and QueryBuilder runs SQLiteQueryBuilder queries on it without
 * passing the database again.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * One open SQLite database, as handed out by the StorageManager and the game database helper.
 */
public class SQLiteDatabaseHolder {
    private final SQLiteDatabase database;

    public SQLiteDatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns -1 instead of throwing when the insert fails, which TableContentProvider.insert
     * checks; insertOrThrow below throws SQLException instead.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return database.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) throws SQLException {
        database.execSQL(sql);
    }

    /**
     * Call beginTransaction, setTransactionSuccessful and endTransaction in that order on one
     * thread, with endTransaction in a finally block; without setTransactionSuccessful the work is
     * rolled back, as DatabaseQueryHelper.executeInTransaction relies on.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public QueryBuilder getSQLiteQueryBuilder() {
        return new QueryBuilder();
    }

    /**
     * A query builder bound to this database, so its query() takes no database argument.
     */
    public class QueryBuilder extends SQLiteQueryBuilder {
        /**
         * Resolves to SQLiteQueryBuilder's own overload that takes the database first, passing the
         * outer holder's database; set the tables on the builder before calling.
         */
        public Cursor query(String[] projection, String selection, String[] selectionArgs,
                            String groupBy, String having, String sortOrder) {
            return query(database, projection, selection, selectionArgs, groupBy, having, sortOrder);
        }
    }
}
