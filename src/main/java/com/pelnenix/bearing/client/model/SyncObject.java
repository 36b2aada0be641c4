/*
 * Holds one table row as ContentValues and moves it between server JSON, the SQLite database the
 * subclass names, cursors and Parcels. setFromJSON fills the values; save writes only the columns
 * the table really has, learned once per database file and table from the schema, and updates by
 * _id, else by oid, else inserts. The static finders build models from cursor rows through the
 * no-argument constructor. The Parcel form writes the class name first so CREATOR can rebuild the
 * right subclass.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the stored models: a row of one table held as ContentValues. A subclass names its table
 * in {@link #getTableName()}, its database with {@link DBContext} (the selected event's when
 * absent), and has a public no-argument constructor.
 */
public abstract class SyncObject implements Parcelable {
    /**
     * Column names shared with subclasses and queries: _id is the local row key and oid the key
     * the server knows.
     */
    public static final String COL_ID = "_id";
    public static final String COL_OID = "oid";
    public static final String COL_STATUS = "status";

    /** Local bookkeeping columns, left out of the JSON sent to the server. */
    private static final List<String> JSON_FIELDS_TO_EXCLUDE =
            Collections.unmodifiableList(Arrays.asList(COL_ID, COL_OID, COL_STATUS, "created_at", "updated_at", "updated_by"));

    /** Column names per database file and table, read once from the schema. */
    private static final Map<String, Set<String>> tableColumns = new ConcurrentHashMap<>();

    /**
     * Every read, write and save goes through this map; reading a parcel replaces it whole.
     */
    protected ContentValues contentValues = new ContentValues();

    public abstract String getTableName();

    public DBContext.DBContextType getDBContextType() {
        // getClass gives the runtime subclass, so the annotation is looked up there and not on
        // SyncObject.
        DBContext dbContext = getClass().getAnnotation(DBContext.class);
        return dbContext == null ? DBContext.DBContextType.EVENT : dbContext.value();
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    public long getId() {
        Long id = contentValues.getAsLong(COL_ID);
        // -1 marks a model with no _id field; save and delete test for an id of at least 0.
        return id == null ? -1 : id;
    }

    public String getOid() {
        return contentValues.getAsString(COL_OID);
    }

    /** The oid column of this row (a subclass may read getOid() elsewhere). */
    private String rowOid() {
        return contentValues.getAsString(COL_OID);
    }

    public void setOid(String oid) {
        contentValues.put(COL_OID, oid);
    }

    public void put(String key, String value) { contentValues.put(key, value); }

    public void put(String key, Long value) { contentValues.put(key, value); }

    public void put(String key, Integer value) { contentValues.put(key, value); }

    public void put(String key, Double value) { contentValues.put(key, value); }

    public void put(String key, Boolean value) { contentValues.put(key, value); }

    public void put(String key, byte[] value) { contentValues.put(key, value); }

    public String getAsString(String key) { return contentValues.getAsString(key); }

    public Long getAsLong(String key) { return contentValues.getAsLong(key); }

    public Integer getAsInteger(String key) { return contentValues.getAsInteger(key); }

    public Double getAsDouble(String key) { return contentValues.getAsDouble(key); }

    /** Also reads the "t"/"true"/"1" strings the server sends for true. */
    public boolean getAsBoolean(String key) {
        Object value = contentValues.get(key);
        // Numbers are true when non-zero, e.g. 1L and 2L read true and 0L false.
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // A missing key reads false; "TRUE" matches through equalsIgnoreCase but "T" does not.
        return value != null && ("t".equals(value) || "true".equalsIgnoreCase(value.toString()) || "1".equals(value));
    }

    /**
     * Copies every field of [json]; objects and arrays are kept as their JSON text.
     */
    public void setFromJSON(@Nullable JSONObject json) {
        if (json == null) return;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Integer and Long values are kept as Long and other Numbers as Double, so 3 and 3.0
            // stay distinct.
            Object value = json.opt(key);
            // JSON nulls are kept as null fields, so the next save writes NULL over the stored
            // value.
            if (value == null || value == JSONObject.NULL) contentValues.putNull(key);
            else if (value instanceof Boolean) contentValues.put(key, (Boolean) value);
            else if (value instanceof Integer || value instanceof Long) contentValues.put(key, ((Number) value).longValue());
            else if (value instanceof Number) contentValues.put(key, ((Number) value).doubleValue());
            else contentValues.put(key, value.toString());
        }
    }

    /**
     * The fields as JSON, without {@link #jsonFieldsToExcludeOnSerialize()}.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (String key : contentValues.keySet()) {
                if (!JSON_FIELDS_TO_EXCLUDE.contains(key)) {
                    Object value = contentValues.get(key);
                    // A null field is put as JSONObject.NULL because put with a plain null would
                    // drop the key instead.
                    json.put(key, value == null ? JSONObject.NULL : value);
                }
            }
        } catch (JSONException ignored) {
            // keys are never null
        }
        return json;
    }

    /**
     * Gives the shared unmodifiable list, so callers cannot add to it.
     */
    public static List<String> jsonFieldsToExcludeOnSerialize() {
        return JSON_FIELDS_TO_EXCLUDE;
    }

    protected SQLiteDatabaseHolder getDatabase() {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(getDBContextType());
        // A missing database fails at once with an SQLiteException naming the context and table,
        // unlike the finders, which return an empty result.
        if (db == null) {
            throw new SQLiteException("No " + getDBContextType() + " database for " + getTableName());
        }
        return db;
    }

    /**
     * Inserts this row, or updates the stored row with the same _id or else the same oid. Fields
     * the table has no column for are not stored. Returns the row id.
     */
    public long save() {
        SQLiteDatabaseHolder db = getDatabase();
        // Fields without a column, such as extra JSON keys, are left out here so the insert or
        // update does not fail on them.
        ContentValues values = storedValues(db);
        // _id is never written; it only picks the row to update.
        values.remove(COL_ID);
        int updated = 0;
        // A known _id wins; only a model without one is matched by a non-empty oid, and an update
        // that touched no row falls through to the insert below.
        if (getId() >= 0) {
            updated = db.update(getTableName(), values, COL_ID + " = ?", new String[]{String.valueOf(getId())});
        } else if (rowOid() != null && !rowOid().isEmpty()) {
            updated = db.update(getTableName(), values, COL_OID + " = ?", new String[]{rowOid()});
            // After an update by oid, the row's _id is read back so later saves and deletes target
            // it directly.
            if (updated > 0) {
                try (Cursor cursor = db.query(getTableName(), new String[]{COL_ID}, COL_OID + " = ?", new String[]{rowOid()}, null, null, null)) {
                    if (cursor.moveToFirst()) contentValues.put(COL_ID, cursor.getLong(0));
                }
            }
        }
        if (updated == 0) {
            // The new row id becomes this model's _id; e.g. a model with _id 7 whose row was
            // deleted is inserted again under a new id.
            contentValues.put(COL_ID, db.insertOrThrow(getTableName(), null, values));
        }
        return getId();
    }

    /**
     * Saves with the sync status (added, updated, deleted...) the upsync reads.
     */
    public long saveWithStatus(Enum<?> status) {
        // Stored by enum name, e.g. ScheduleItem.Status.updated as "updated"; toJSON leaves this
        // column out.
        contentValues.put(COL_STATUS, status.name());
        return save();
    }

    /**
     * Deletes the stored row with this _id, or else this oid; returns the rows deleted.
     */
    public int delete() {
        SQLiteDatabaseHolder db = getDatabase();
        if (getId() >= 0) {
            return db.delete(getTableName(), COL_ID + " = ?", new String[]{String.valueOf(getId())});
        }
        // Without an _id and with a null oid nothing is deleted and 0 is returned.
        if (rowOid() == null) return 0;
        return db.delete(getTableName(), COL_OID + " = ?", new String[]{rowOid()});
    }

    /**
     * Stores the oid the server gave this locally made row.
     */
    public void updateWithNewOid(String oid) {
        // With an _id the row keeps its place and gets the new oid; without one the save matches
        // on the new oid, so it inserts unless a row already has that oid.
        setOid(oid);
        save();
    }

    private ContentValues storedValues(SQLiteDatabaseHolder db) {
        // The key joins the database file path and the table, so the same table name in different
        // databases keeps separate column sets.
        String key = db.getDatabase().getPath() + "|" + getTableName();
        Set<String> columns = tableColumns.get(key);
        if (columns == null) {
            columns = new HashSet<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + getTableName() + "\")", null)) {
                while (cursor.moveToNext()) columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            // A missing table gives no rows, so this throws instead of caching an empty set.
            if (columns.isEmpty()) throw new SQLiteException("no such table: " + getTableName());
            // The set stays cached for the life of the process, so save does not see a column
            // added to the table later.
            tableColumns.put(key, columns);
        }
        ContentValues values = new ContentValues();
        for (String column : contentValues.keySet()) {
            // putObject keeps each value's type, null included.
            if (columns.contains(column)) values.putObject(column, contentValues.get(column));
        }
        return values;
    }

    // ---- lookups ----

    public static <T extends SyncObject> T newInstance(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as an abstract class or a missing or inaccessible
            // constructor, becomes an IllegalArgumentException.
            throw new IllegalArgumentException(cls + " needs a public no-argument constructor", e);
        }
    }

    /**
     * A model holding the cursor's current row.
     */
    public static <T extends SyncObject> T fromCursor(Class<T> cls, Cursor cursor) {
        T object = newInstance(cls);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            // Each column is copied with its SQLite storage type, so an INTEGER flag arrives as
            // Long and getAsBoolean reads it through its Number branch.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL: object.contentValues.putNull(column); break;
                case Cursor.FIELD_TYPE_INTEGER: object.contentValues.put(column, cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: object.contentValues.put(column, cursor.getDouble(i)); break;
                case Cursor.FIELD_TYPE_BLOB: object.contentValues.put(column, cursor.getBlob(i)); break;
                default: object.contentValues.put(column, cursor.getString(i));
            }
        }
        return object;
    }

    private static <T extends SyncObject> List<T> find(Class<T> cls, String selection, String[] selectionArgs, String orderBy, String limit) {
        // A throwaway instance supplies the table name and database context of cls.
        T prototype = newInstance(cls);
        List<T> found = new ArrayList<>();
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(prototype.getDBContextType());
        // A missing database gives an empty list instead of throwing.
        if (db == null) return found;
        // Null columns select every column; the limit is passed as text, e.g. "1" for the
        // first-row finders.
        try (Cursor cursor = db.getDatabase().query(prototype.getTableName(), null, selection, selectionArgs, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) found.add(fromCursor(cls, cursor));
        }
        return found;
    }

    @Nullable
    public static <T extends SyncObject> T findFirstByCriteria(Class<T> cls, String selection, String... selectionArgs) {
        // An empty varargs array becomes null, meaning the query has no bind arguments.
        List<T> found = find(cls, selection, selectionArgs.length == 0 ? null : selectionArgs, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    @Nullable
    public static <T extends SyncObject> T findFirstByField(Class<T> cls, String field, String value) {
        return findFirstByCriteria(cls, field + " = ?", value);
    }

    @Nullable
    public static <T extends SyncObject> T findFirstByOid(Class<T> cls, String oid) {
        // A null oid returns null without a query.
        return oid == null ? null : findFirstByField(cls, COL_OID, oid);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String selection, String[] selectionArgs, String orderBy) {
        return find(cls, selection, selectionArgs, orderBy, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String selection, String[] selectionArgs) {
        return find(cls, selection, selectionArgs, null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String selection, String orderBy) {
        return find(cls, selection, null, orderBy, null);
    }

    /**
     * The rows whose [column] is one of [values].
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String column, List<String> values) {
        // Null or empty values give an empty list, since "IN ()" is not valid SQL.
        if (values == null || values.isEmpty()) return new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        // E.g. three values build "?, ?, ?".
        for (int i = 0; i < values.size(); i++) placeholders.append(i == 0 ? "?" : ", ?");
        return find(cls, column + " IN (" + placeholders + ")", values.toArray(new String[0]), null, null);
    }

    /**
     * Models of [cls] made from parcelled models, as read back from a Bundle.
     */
    public static <T extends SyncObject> List<T> restoreObjectFromParcelableArray(Parcelable[] parcelables, Class<T> cls) {
        List<T> restored = new ArrayList<>();
        for (Parcelable parcelable : parcelables) {
            // Entries that are not SyncObjects are skipped, so the list can be shorter than the
            // array.
            if (parcelable instanceof SyncObject) {
                T object = newInstance(cls);
                // Only the fields are copied, into a new instance of cls whatever class was
                // parcelled.
                object.contentValues.putAll(((SyncObject) parcelable).contentValues);
                restored.add(object);
            }
        }
        return restored;
    }

    // ---- Parcelable: the concrete class name, then the fields ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The class name goes first because createFromParcel reads it before the values.
        dest.writeString(getClass().getName());
        dest.writeParcelable(contentValues, flags);
    }

    /** Found by Parcel for every subclass, as a static field inherited from this class. */
    public static final Parcelable.ClassLoaderCreator<SyncObject> CREATOR = new Parcelable.ClassLoaderCreator<SyncObject>() {
        @Override
        public SyncObject createFromParcel(Parcel source, ClassLoader loader) {
            String className = source.readString();
            try {
                // Without a loader from Parcel, this class's own loader resolves the subclass
                // name.
                ClassLoader classLoader = loader != null ? loader : SyncObject.class.getClassLoader();
                // asSubclass throws a ClassCastException when the named class is not a SyncObject.
                SyncObject object = newInstance(Class.forName(className, true, classLoader).asSubclass(SyncObject.class));
                ContentValues values = source.readParcelable(ContentValues.class.getClassLoader());
                // A null ContentValues leaves the new instance with empty values.
                if (values != null) object.contentValues = values;
                return object;
            } catch (ClassNotFoundException e) {
                // A class name that does not resolve fails the read with an IllegalStateException.
                throw new IllegalStateException("Unknown model " + className, e);
            }
        }

        @Override
        public SyncObject createFromParcel(Parcel source) {
            // The form without a loader passes null, so both forms fall back the same way.
            return createFromParcel(source, null);
        }

        @Override
        public SyncObject[] newArray(int size) {
            return new SyncObject[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // E.g. a Person prints as "Person" followed by its ContentValues text.
        return getClass().getSimpleName() + contentValues;
    }
}
