package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Runs a list's loader for a screen (LoaderManager callbacks) and hands its results to the
 * screen's {@link FTSCallback}. Kept across recreation as a Parcelable: a subclass writes its own
 * state; the context and callback are set again after a restore.
 */
public abstract class BaseLoaderHandler implements LoaderManager.LoaderCallbacks<Object>, Parcelable {

    /**
     * The context and callback are never written to the Parcel. After a restore both stay null
     * until setContext and setCallback are called.
     */
    private Context context;
    private FTSCallback callback;

    public BaseLoaderHandler(@NonNull Context context, @NonNull FTSCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Reads nothing: the subclass reads what it wrote. */
    public BaseLoaderHandler(Parcel in) {
    }

    public Context getContext() {
        return context;
    }

    public void setContext(@Nullable Context context) {
        this.context = context;
    }

    public void setCallback(@Nullable FTSCallback callback) {
        this.callback = callback;
    }

    /** The id of this handler's loader in the screen's LoaderManager. */
    public abstract int getLoaderID();

    /** Takes over a loader kept by the LoaderManager; false if it is not this handler's. */
    public boolean restoreLoader(@Nullable BaseModelLoader modelLoader) {
        // The base handler takes over no kept loader. A subclass that can reuse one overrides this
        // and returns true.
        return false;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        // A result that arrives while no callback is set, such as after a restore before
        // setCallback, is dropped.
        if (callback != null) callback.onLoaderResult(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {
        // A reset with no callback set is likewise ignored.
        if (callback != null) callback.onLoaderReset();
    }
}
