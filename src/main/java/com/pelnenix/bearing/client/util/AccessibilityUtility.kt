package com.pelnenix.bearing.client.util

import android.content.Context
import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

/**
 * What screen readers say about views of the menus.
 */
object AccessibilityUtility {

    @JvmStatic
    fun setContentDescription(view: View, description: String) {
        view.contentDescription = description
    }

    /** Reads [description] and names it as what a double tap does. */
    @JvmStatic
    fun setDoubleTapContent(view: View, description: String) {
        view.contentDescription = description
        // Labels the click action, so screen readers announce the description as the double-tap
        // action; with a null command the view's own click still runs.
        ViewCompat.replaceAccessibilityAction(view, AccessibilityActionCompat.ACTION_CLICK, description, null)
    }

    /** Reads [description] with the [role] of the view and whether it is [expanded]. */
    @JvmStatic
    fun setExpandableMenuRoleStateDescr(view: View, role: String, expanded: Boolean, description: String, context: Context) {
        view.contentDescription = description
        // Replaces any earlier delegate; [expanded] is fixed here, so call again whenever the menu
        // opens or closes.
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.roleDescription = role
                // Offers the action that reverses the current state.
                info.addAction(if (expanded) AccessibilityActionCompat.ACTION_COLLAPSE else AccessibilityActionCompat.ACTION_EXPAND)
            }
        })
    }
}
