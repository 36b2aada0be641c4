/*
 * Static helpers that send menu and profile selections to screens, either through an AccessHandler
 * that decides whether access is allowed or by building intents with IntentBuilder, and that
 * decide whether some menu entries appear for the selected event. The navigate methods log
 * analytics first and then hand off. openWithAccessHandler keeps the requested URL and launch item
 * whenever the user is not yet cleared to proceed, so the handler can pick them up later. The show
 * methods combine app-wide feature flags with per-event settings.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class NavigationHelper {

    public static void navigateToMoreListItem(AccessHandler accessHandler, LaunchItem launchItem) {
        if(accessHandler != null && launchItem != null) {
            String dynamicUrl = launchItem.getDynamicUrl();
            String appUrl = launchItem.getUrl();
            // A non-empty dynamic URL is logged with an empty app URL; otherwise getAppUrl and
            // getUrl are logged together. Navigation always uses getUrl, never the dynamic URL.
            if (!TextUtils.isEmpty(dynamicUrl)) {
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, "", dynamicUrl);
            } else {
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, launchItem.getAppUrl(), appUrl);
            }
            AnalyticsEngine.logEventLaunchItemSelectedMetrics(launchItem);
            openWithAccessHandler(accessHandler, appUrl, launchItem);
        }
    }

    public static void navigateToProfileListItem(@NonNull AccessHandler accessHandler, @NonNull String appUrl) {
        AnalyticsEngine.setNextPageViewFromMenu(false);
        // Event directory URLs skip the access check and use buildEventDirectoryIntent, whose
        // flags start a new task and clear the existing one.
        if (!appUrl.startsWith("nx://eventDirectory")) {
            openWithAccessHandler(accessHandler, appUrl, null);
        } else {
            Intent intent = new IntentBuilder().buildEventDirectoryIntent(accessHandler.getContext());
            accessHandler.getContext().startActivity(intent);
        }
    }

    public static void navigateToUrl(@NonNull Context context, @NonNull String url) {
        new IntentBuilder().startActivityIfSafeIntent(context, url);
    }

    /**
     * Returns false only when the handler gives no action. The handler's state is cleared only for
     * an authenticated user with PROCEED_TO_CONTENT. Any other action, including
     * PROCEED_TO_CONTENT while signed out, saves the URL and item instead.
     */
    public static boolean openWithAccessHandler(AccessHandler accessHandler, String appUrl, LaunchItem launchItem) {
        NavigationAccessController.AuthenticationAction action = accessHandler.handleAccessToView(appUrl, launchItem);

        if (action == null) {
            return false;
        }

        if (AuthenticationHelper.isAuthenticated() && NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT.equals(action)) {
            accessHandler.clear();
        } else {
            accessHandler.saveLastItem(appUrl, launchItem);
        }
        return true;
    }

    public static void navigateToAttendee(String attendeeOid,  Context context) {
        // A null or empty oid does nothing, so no detail screen opens without a record.
        if (TextUtils.isEmpty(attendeeOid)) {
            return;
        }
        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        uriBuilder.encodedPath("nx://detail");
        uriBuilder.appendQueryParameter("tableName", "attendees");
        uriBuilder.appendQueryParameter("oid", attendeeOid);
        // The attendee oid goes into both oid and ident. buildBaseActivityIntentFromNxUrl then
        // copies these query parameters into intent extras.
        uriBuilder.appendQueryParameter("ident", attendeeOid);
        String nxUrl = uriBuilder.toString();
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl);
        context.startActivity(intent);
    }

    public static boolean showMyTravel(Event selectedEvent) {
        boolean showMyTravel = false;
        if (ApplicationSettings.isFeatureEnabled("travel_data") && selectedEvent != null) {
            ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
            Cursor cursor = null;
            int numberOfAttachments = 0;
            try{
                // Counts the event's attachments of type "traveldata; v1"; a null cursor counts as
                // zero. The finally block closes the cursor even if getCount throws.
                cursor = AttachmentsContentProvider.defaultQuery(contentResolver, selectedEvent.getOid(), "traveldata; v1", false);
                if (cursor != null) {
                    numberOfAttachments = cursor.getCount();
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            showMyTravel = numberOfAttachments > 0;
        }
        return showMyTravel;
    }

    public static boolean showSettings(@NonNull Event selectedEvent) {
        return ApplicationSettings.isFeatureEnabled("game") && selectedEvent.featureEnabled(Event.Feature.GAME);
    }

    public static boolean showMyAppointments(@NonNull Event selectedEvent) {
        // When the "ext_appts_option" flag is on and the event's mode is "other", appointments are
        // hidden even if the schedule and feature are enabled.
        boolean isExternalApptMode = ApplicationSettings.isFeatureEnabled("ext_appts_option")
                && "other".equals(selectedEvent.getAppointmentMode());
        return selectedEvent.isMyScheduleEnabled() && selectedEvent.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS) && !isExternalApptMode;
    }
}
