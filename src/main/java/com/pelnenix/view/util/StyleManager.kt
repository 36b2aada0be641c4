package com.pelnenix.view.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelnenix.bearing.client.util.resource.BucketUtil
import com.pelnenix.bearing.client.util.resource.ResourceProxy
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor
import com.pelnenix.view.IThemeable
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

/**
 * Paints [IThemeable] views from the event theme. A view's style values map a [StyleConstants]
 * kind to the resource its layout names; [ResourceProxy] resolves that resource through the theme.
 * Every initialized view is repainted when the theme changes (local broadcast
 * [THEME_UPDATED_ACTION]).
 */
object StyleManager {
    /**
     * Sent through LocalBroadcastManager, so only this process's broadcasts reach the receiver.
     */
    const val THEME_UPDATED_ACTION = "com.pelnenix.themeUpdated"

    /**
     * Weak keys, so registering a view never keeps it or its activity alive; collected views drop
     * out.
     */
    private val themeables: MutableSet<IThemeable> = Collections.newSetFromMap(WeakHashMap())
    /**
     * One receiver for the whole process, made on the first registration and never unregistered.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Reads the resources the layout gives for [customStyles] (styleable index -> style kind) and
     * returns them keyed by style kind; a kind the layout leaves out is absent.
     */
    @JvmStatic
    fun initializeStyle(context: Context, attributes: TypedArray, themeable: IThemeable, customStyles: SparseArray<Int>): SparseArray<Int> {
        val styleValues = SparseArray<Int>()
        for (i in 0 until customStyles.size()) {
            // 0 means the layout gave no resource for this attribute.
            val resId = attributes.getResourceId(customStyles.keyAt(i), 0)
            if (resId != 0) {
                styleValues.put(customStyles.valueAt(i), resId)
            }
        }
        // The caller's array is recycled here and must not be read afterwards.
        attributes.recycle()
        register(context, themeable)
        return styleValues
    }

    private fun register(context: Context, themeable: IThemeable) {
        synchronized(themeables) {
            themeables.add(themeable)
            if (receiver == null) {
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Copied under the lock and refreshed outside it, so a view registering
                        // during a refresh cannot alter the set mid-iteration.
                        val views = synchronized(themeables) { themeables.toList() }
                        views.forEach { it.refreshThemeValues() }
                    }
                }.also {
                    // The application context, so the lasting receiver holds no activity.
                    LocalBroadcastManager.getInstance(context.applicationContext)
                        .registerReceiver(it, IntentFilter(THEME_UPDATED_ACTION))
                }
            }
        }
    }

    /** Applies the themed background, text colour and tint the style values name. */
    @JvmStatic
    fun loadTheme(themeable: IThemeable, styleValues: SparseArray<Int>) {
        // A themeable that is not a View is left as it is.
        val view = themeable as? View ?: return
        val context = view.context
        styleValues.get(StyleConstants.BACKGROUND)?.let { resId ->
            ResourceProxy.getDrawable(context, resId)?.let { themeable.setThemedImage(it) }
        }
        styleValues.get(StyleConstants.TEXT_COLOR)?.let { resId ->
            (view as? TextView)?.setTextColor(ResourceProxy.getColor(context, resId))
        }
        styleValues.get(StyleConstants.TINT_COLOR)?.let { resId ->
            val tint = ColorStateList.valueOf(ResourceProxy.getColor(context, resId))
            // FloatingActionButton is an ImageView, so its case must come first or the tint would
            // go to its icon.
            when (view) {
                is FloatingActionButton -> view.backgroundTintList = tint
                is ImageView -> view.imageTintList = tint
                is TextView -> TextViewCompat.setCompoundDrawableTintList(view, tint)
            }
        }
    }

    /** The selected/unselected state list from the theme images (or the packaged ones). */
    @JvmStatic
    fun loadThemedStates(themeable: IThemeable, styleValues: SparseArray<Int>): Drawable {
        // Unlike loadTheme, a themeable that is not a View throws here.
        val context = (themeable as View).context
        return StateListDrawableProcessor().getFirstStates(
            ResourceProxy.getDrawable(context, styleValues.get(StyleConstants.STATE_SELECTED) ?: 0),
            ResourceProxy.getDrawable(context, styleValues.get(StyleConstants.STATE_UNSELECTED) ?: 0)
        )
    }

    /**
     * Before ThemeSync has stored a themed state image on the device, gives the URLs to download
     * both from; otherwise the ready state list.
     */
    @JvmStatic
    fun loadFirstThemedStates(themeable: IThemeable, styleValues: SparseArray<Int>): MultiStateDrawable {
        val context = (themeable as View).context
        val selected = ResourceProxy.getDrawableAssetJson(context, styleValues.get(StyleConstants.STATE_SELECTED) ?: 0)
        val notSelected = ResourceProxy.getDrawableAssetJson(context, styleValues.get(StyleConstants.STATE_UNSELECTED) ?: 0)
        // Only the images the theme has are checked; with neither present the ready state list is
        // returned.
        val notStored = listOfNotNull(selected, notSelected).any { !File(ResourceProxy.localPathFor(it)).exists() }
        if (notStored) {
            return MultiStateDrawable(
                true,
                selectedUrl = selected?.let { BucketUtil.parseBucketFlag(it.optString("uri")) },
                notSelectedUrl = notSelected?.let { BucketUtil.parseBucketFlag(it.optString("uri")) }
            )
        }
        return MultiStateDrawable(false, loadThemedStates(themeable, styleValues))
    }

    /** Puts [resId] for [kind] when the layout gave none. */
    @JvmStatic
    fun putDefault(styleValues: SparseArray<Int>, kind: Int, resId: Int) {
        // A null entry means the kind is absent; a value the layout gave is kept.
        if (styleValues.get(kind) == null) {
            styleValues.put(kind, resId)
        }
    }
}
