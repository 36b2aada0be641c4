/*
 * Base holder for person fields read by bindings, each starting as an empty string. It adds
 * navigation to the person's detail page and a string-resource lookup through the application
 * context.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.net.Uri
import android.view.View
import androidx.annotation.StringRes
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

abstract class PersonViewModel {
    var oid : String = ""
    var tableName : String = ""
    var imageUrl : String = ""
    var firstName : String = ""
    var lastName : String = ""
    var displayName : String = ""
    var title : String = ""
    var organization : String = ""
    var description : String = ""

    open fun navigateToDetailPage(view: View) {
        // Both oid and tableName must be set; otherwise the tap does nothing.
        if (oid.isNotEmpty() && tableName.isNotEmpty()) {
            val url = Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", tableName).appendQueryParameter("oid", oid).toString()
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url)
            view.context.startActivity(intent)
        }
    }

    fun getString(@StringRes resId: Int) : String {
        return ApplicationDelegate.getContext().getString(resId)
    }
}
