/*
 * Runs a list level's query in the background. BaseModelLoader keeps the result and calls
 * loadInBackground. The model is held in the base for isUsingModel and again here, typed, so its
 * query cursor can be reached.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;

import java.util.Collections;

/**
 * Loads the rows (a List of JSONObject) of one level of a multi-level list.
 */
public class PagedListLoader extends BaseModelLoader {

    private final JavaScriptListQueryCursorModel pagingModel;

    public PagedListLoader(@NonNull Context context, @Nullable JavaScriptListQueryCursorModel model) {
        super(context, model);
        this.pagingModel = model;
    }

    public Object getPagingModel() {
        return pagingModel;
    }

    @Override
    public Object loadInBackground() {
        // A null model, or a level with no cursor, gives an empty list rather than null.
        if (pagingModel == null || pagingModel.getJavaScriptQueryCursor() == null) return Collections.emptyList();
        return pagingModel.getJavaScriptQueryCursor().rows();
    }
}
