package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader of a list model's rows, in the background; the last result is kept and delivered again
 * when the screen comes back.
 */
public abstract class BaseModelLoader extends AsyncTaskLoader<Object> {

    private final Object model;
    private Object result;

    public BaseModelLoader(@NonNull Context context, @Nullable Object model) {
        super(context);
        this.model = model;
    }

    /** Whether this loader loads [model]. */
    public boolean isUsingModel(@Nullable Object model) {
        // Models are compared by identity, and a null model never matches, not even a loader built
        // with null.
        return model != null && model == this.model;
    }

    @Override
    protected void onStartLoading() {
        // On a restart the kept result is handed back at once. A new load runs only when there is
        // no result yet or the content changed while stopped.
        if (result != null) deliverResult(result);
        if (result == null || takeContentChanged()) forceLoad();
    }

    @Override
    public void deliverResult(@Nullable Object data) {
        result = data;
        // The result is kept even while stopped, so the next start can deliver it.
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // After a reset the next start loads from scratch.
        result = null;
    }
}
