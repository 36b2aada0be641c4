/*
 * Drives a multi-level list that is built from a list template. Copied bind variables are turned
 * into a map, and a JavaScriptListQueryCursorModel is built from the template and that map. A
 * paged adapter with images, bitmap providers and optional bookmarking is created lazily over the
 * model. PagedListLoader instances are created over the same model. The loader id is derived from
 * the "listLevel" bind variable and the selected event. writeToParcel writes the bind variables
 * bundle, while the model and adapter start null in a restored handler.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

import java.util.HashMap;

public class MLLLoaderHandler extends BaseLoaderHandler {

    /**
     * These are read by bundleToMap when the model is built and by getLoaderID for the list level.
     */
    private Bundle bindVariables;
    private JavaScriptListQueryCursorModel model;
    private ListAdapter adapter;

    public MLLLoaderHandler(@NonNull Context context, @NonNull FTSCallback ftsCallback, @Nullable Bundle bindVars, @Nullable ListTemplate listTemplate) {
        this(context, ftsCallback, bindVars, listTemplate, false);
    }

    public MLLLoaderHandler(@NonNull Context context, @NonNull FTSCallback ftsCallback, @Nullable Bundle bindVars, @Nullable ListTemplate listTemplate, boolean forceRebuild) {
        super(context, ftsCallback);
        // The copy keeps later changes to the caller's bundle out of this handler. A null argument
        // becomes an empty bundle.
        bindVariables = bindVars != null ? new Bundle(bindVars) : new Bundle();
        // Without a template the model stays null, so the getters and getAdapter return null until
        // generateModel is called.
        if (listTemplate != null)
            generateModel(listTemplate, forceRebuild);
    }

    public MLLLoaderHandler(Parcel in) {
        super(in);
        // Only the bind variables are read here. The model and adapter are not in the parcel.
        this.bindVariables = in.readBundle();
    }

    @Nullable
    public String getTableName() {
        return getModel() != null ? getModel().getTableName() : null;
    }

    @Nullable
    public String getListTitle() {
        return getModel() != null ? getModel().getListTitle() : null;
    }

    @Nullable
    public JavaScriptListQueryCursorModel getModel() {
        return model;
    }

    public void generateModel(@NonNull ListTemplate listTemplate, boolean forceRebuild) {
        // An existing model is kept unless forceRebuild is set, which rebuilds it with the current
        // bind variables.
        if (model == null || forceRebuild)
            model = new JavaScriptListQueryCursorModel(listTemplate, bundleToMap());
    }

    @Nullable
    public ListAdapter getAdapter(@NonNull FragmentActivity activity, boolean forceRebuild) {
        // The cached adapter is returned unless forceRebuild is set. With a null model, the old
        // cached value, possibly null, is returned.
        if (adapter == null || forceRebuild) {
            if (getModel() != null) {

                RemoteImageBinder remoteImageBinder = new RemoteImageBinder(R.id.list_item_async_image, "assetPath", "assetUrl");

                // "title" and "subtitle" map, in order, to the two text views. The image view is
                // bound through the "assetPath" and "assetUrl" keys.
                JSONListAdapter listAdapter = new JSONListAdapter(activity, null, R.layout.list_item_guide_left_image,
                        new String[] {"title", "subtitle"},
                        new int[] {R.id.list_item_title, R.id.list_item_subtitle}, remoteImageBinder);

                // ic_default is the fallback drawable. The local provider is added before the
                // remote one.
                ListBitmapHandler bitmapHandler = new ListBitmapHandler(new ResLoadable(R.drawable.ic_default));
                // The activity must be an AViewController, or this cast throws ClassCastException.
                AViewController controller = (AViewController) activity;
                bitmapHandler.addProvider(new LocalLoadableProvider(controller, controller.getSharedBitmapsCache()));
                bitmapHandler.addProvider(new RemoteLoadableProvider(activity));

                listAdapter.setBitmapHandler(bitmapHandler);

                // Bookmarking needs My Stuff enabled and the list param "cellFavoriting" equal to
                // the integer 1 or the string "1". For example, "true" or 0 leave it off.
                if (new OpenedEvent().isMyStuffEnabled() && getModel().getJavaScriptQueryCursor() != null
                    && getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting") != null
                    && (getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals(1)
                    || getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals("1"))) {
                    listAdapter.setBookmarkHelper(new BookmarkHelper(activity, getModel().getTableName(), R.id.cc_event_guide_list_bookmark));
                }

                // This wraps the item adapter in a paged adapter that uses the header layout for
                // section titles.
                SectionedListDataSourceAdapter adapter = new PagedListAdapter(activity, listAdapter, null, R.layout.list_event_guide_header, R.id.list_header_title);
                adapter.setNotifyDataSetChanged(true);

                this.adapter = adapter;
            }
        }

        return adapter;
    }

    @Override
    public boolean restoreLoader(@Nullable BaseModelLoader modelLoader) {
        // This returns true only when the loader already uses this model. A PagedListLoader's
        // paging model then replaces this handler's model.
        if (modelLoader != null) {
            if (modelLoader.isUsingModel(model)) {
                if (modelLoader instanceof PagedListLoader)
                    model = (JavaScriptListQueryCursorModel) ((PagedListLoader) modelLoader).getPagingModel();

                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    @Override
    public int getLoaderID() {
        int loaderLevel = 0;
        // "listLevel" may be an Integer or a numeric String. Anything else counts as 0, and a
        // non-numeric String throws NumberFormatException.
        Object objectLevel = bindVariables.get("listLevel");
        if (objectLevel instanceof Integer)
            loaderLevel = (int) objectLevel;
        else if (objectLevel instanceof String)
            loaderLevel = Integer.valueOf((String) objectLevel);

        SyncObject activeEvent = Event.getSelectedEvent();
        // Example: level 2 with selected event id 5 gives the base id + 2 + 50. Scaling the event
        // id by 10 keeps ids distinct for levels 0 to 9 across events.
        return R.id.cc_loader_handler_mll_id + loaderLevel + (activeEvent != null ? (int) activeEvent.getId() * 10 : 0);

    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // The id and bundle are ignored. The loader always wraps the current model, which is null
        // if generateModel has not run.
        return new PagedListLoader(getContext(), model);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bindVariables);
    }

    /**
     * Only String and String[] values are copied. Other types, such as an Integer "listLevel",
     * give null from both getters and are left out.
     */
    protected HashMap<String, Object> bundleToMap() {
        HashMap<String, Object> map = new HashMap<>();

        for (String key : bindVariables.keySet()) {
            if (bindVariables.getString(key) == null) {
                String[] stringArray = bindVariables.getStringArray(key);
                if (stringArray != null) {
                    map.put(key, stringArray);
                }
            } else {
                map.put(key, bindVariables.getString(key));
            }

        }
        return map;
    }

    /**
     * Restores handlers through the Parcel constructor, which reads back only the bind variables.
     */
    public static final Parcelable.Creator<MLLLoaderHandler> CREATOR = new Parcelable.Creator<MLLLoaderHandler>() {
        public MLLLoaderHandler createFromParcel(Parcel in) {
            return new MLLLoaderHandler(in);
        }

        public MLLLoaderHandler[] newArray(int size) {
            return new MLLLoaderHandler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
