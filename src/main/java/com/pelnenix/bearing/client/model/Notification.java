/*
 * Models notification rows, counts them by state and tells observers of each save through one
 * static Observable shared by all instances. The base save runs first and the observers are told
 * afterwards, so an observer that queries again sees the stored row.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * A notification of the event's feed (table "notifications"), read or unread in "state". Saving
 * one tells the state observers (the unread badges).
 */
public class Notification extends SyncObject {
    public static final String TABLE_NAME = "notifications";

    public enum NotificationState {
        UNREAD, READ;

        public String value() {
            // Gives the lowercase text kept in the state column, e.g. UNREAD becomes "unread".
            return name().toLowerCase(Locale.US);
        }

        /** The number of the selected event's notifications in this state. */
        public int getCount() {
            try (Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                    .cursorForRawQuery("SELECT COUNT(*) FROM notifications WHERE state = ?", new String[]{value()})) {
                // A null cursor or a result without a row counts as zero.
                return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }
    }

    private static class StateObservable extends Observable {
        void changed() {
            // Observable notifies only after setChanged, so without it no observer would be
            // called.
            setChanged();
            notifyObservers();
        }
    }

    private static final StateObservable stateObservable = new StateObservable();

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public long save() {
        long id = super.save();
        // If super.save throws, this line is not reached and no observer is told.
        stateObservable.changed();
        return id;
    }

    public static void registerStateChangeObserver(Observer observer) {
        if (observer != null) stateObservable.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(Observer observer) {
        stateObservable.deleteObserver(observer);
    }
}
