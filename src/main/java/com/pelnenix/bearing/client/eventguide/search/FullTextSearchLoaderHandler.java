/*
 * Loads full-text search results for the selected event through a CursorLoader on the provider's
 * search-text entity URI. A row matches when the current query appears anywhere in its text. The
 * query is set from outside before the loader is started or restarted, and it is the only state
 * written to a Parcel. navigationUrlForCursor turns a result row into a detail link and depends on
 * the column order chosen in onCreateLoader.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * The guide's full-text search: the selected event's entities whose text (view "search_text")
 * contains the query, sorted by table so each table is a section. Rows are _id,
 * entity_table_name, entity_record_oid, text.
 */
public class FullTextSearchLoaderHandler extends BaseLoaderHandler {

    /**
     * Null until a query is set; onCreateLoader then matches every row.
     */
    private String query;

    public FullTextSearchLoaderHandler(@NonNull FTSCallback callback) {
        super(null, callback);
    }

    public FullTextSearchLoaderHandler(Parcel in) {
        super(in);
        query = in.readString();
    }

    @Nullable
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /** The detail link of a result row. */
    @Nullable
    public static String navigationUrlForCursor(@NonNull Cursor cursor) {
        // Positions 1 and 2 are entity_table_name and entity_record_oid, in the order projected by
        // onCreateLoader; reordering that projection changes what these reads return.
        String tableName = cursor.getString(1);
        String oid = cursor.getString(2);
        // A row missing either part has no link.
        if (tableName == null || oid == null) return null;
        return "nx://detail?tableName=" + tableName + "&oid=" + oid;
    }

    @Override
    public int getLoaderID() {
        return R.id.cc_full_text_search_loader;
    }

    @NonNull
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        // Example: the query "keynote" binds "%keynote%", while a null query binds "%%", which
        // matches every non-null text. Rows are sorted by table, then by text ignoring case, so
        // each table's rows stay together.
        return new CursorLoader(getContext(),
                EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "search-text").build(),
                new String[] {"_id", "entity_table_name", "entity_record_oid", "text"},
                "text LIKE ?", new String[] {"%" + (query == null ? "" : query) + "%"},
                "entity_table_name, text COLLATE NOCASE");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the query for the Parcel constructor to read back.
        dest.writeString(query);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FullTextSearchLoaderHandler> CREATOR = new Parcelable.Creator<FullTextSearchLoaderHandler>() {
        public FullTextSearchLoaderHandler createFromParcel(Parcel in) {
            return new FullTextSearchLoaderHandler(in);
        }

        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };
}
