package com.pelnenix.bearing.client.navigation.access;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.PdfOpenManager;
import com.pelnenix.bearing.client.navigation.SocialSharingReceiver;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.OfflineDialogBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Hashtable;
import java.util.Map;

/**
 * Helper class used to build and send intents to different destinations.
 */
public class IntentBuilder {

    /**
     * Tag passed to CCLogger for errors raised by this class.
     */
    public static final String TAG = "IntentBuilder";
    /**
     * Shared by all instances; when set, image map detail urls are rewritten to point at this
     * location's map. Callers must set or clear it before building the intent.
     */
    public static Location location;

    /**
     * Build an Intent to send to the EventDirectory
     *
     * @param context Context to use to send to directory
     * @return Intent to send to the EventDirectory
     */
    public Intent buildEventDirectoryIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TASK together with NEW_TASK drops the current task, so back does not return into
        // the previous event's screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String urlScheme = context.getResources().getString(R.string.cc_url_scheme);
        String urlHost = Uri.parse("nx://eventDirectory").getHost();
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(urlScheme).authority(urlHost).encodedQuery(Uri.parse("nx://eventDirectory").getEncodedQuery());
        intent.setDataAndNormalize(uriBuilder.build());
        return intent;
    }

    public Intent buildEventGuideReturnIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Only CLEAR_TOP here, so an existing home screen in the current task is reused rather
        // than the task being rebuilt.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String urlScheme = context.getResources().getString(R.string.cc_url_scheme);
        String urlHost = Uri.parse("nx://home").getHost();
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(urlScheme).authority(urlHost).encodedQuery(Uri.parse("nx://home").getEncodedQuery());
        intent.setDataAndNormalize(uriBuilder.build());
        return intent;
    }

    /**
     * Builds the Intent displaying the share application list.
     *
     * @param dialogTitle  Title to display for the action chooser dialog
     * @param shareContent String of the content that will be shared
     * @param trackedParameters  Map of parameters used for metrics
     * @return Intent containing data for social app chooser dialog
     */
    public Intent buildAppChooserIntent(String dialogTitle, String shareContent, Map<String, String> trackedParameters) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        intent.setType("text/plain");

        // The receiver is notified when the user picks a target in the chooser, carrying the
        // tracked parameters for metrics.
        Intent receiver = new Intent(ApplicationDelegate.getContext(), SocialSharingReceiver.class);
        // Missing keys put null extras rather than failing; trackedParameters itself must not be
        // null.
        receiver.putExtra(TrackedParameterType.ENTITY_TABLE_NAME.toString(), trackedParameters.get(TrackedParameterType.ENTITY_TABLE_NAME.toString()));
        receiver.putExtra(TrackedParameterType.ENTITY_RECORD_OID.toString(), trackedParameters.get(TrackedParameterType.ENTITY_RECORD_OID.toString()));
        receiver.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), trackedParameters.get(TrackedParameterType.ACTION_CONTEXT.toString()));

        // Request code 0 with FLAG_UPDATE_CURRENT means every chooser shares one PendingIntent
        // whose extras are replaced by the latest call.
        PendingIntent pi = PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        return Intent.createChooser(intent, dialogTitle, pi.getIntentSender());
    }

    public Intent getEmailShareIntent(String dialogTitle, String subject, String content) {
        // A mailto uri with an empty address limits the chooser to email apps and leaves the
        // recipient for the user to fill in.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The content is HTML and is converted to styled text for the mail body.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

        return Intent.createChooser(emailIntent, dialogTitle);
    }

    /**
     * Build an intent from an nx:// url.
     *
     * @param context The activity context from which the intent will be sent.
     * @param url     The nx:// formatted location url.
     * @return An intent setup to transition in the app.
     */
    public Intent buildBaseActivityIntentFromNxUrl(@NonNull Context context, @NonNull String url) {

        Intent intent = new Intent();
        String navUrl = url;

        // Disabled features are redirected to home instead of opening a screen the event does not
        // offer.
        if(isFlaggedOff(url))
            navUrl = "nx://home";

        // Carries the active event forward so the target screen stays in the same event.
        if (context instanceof GuideActivity) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.pelnenix.activeEvent", ((GuideActivity) context).getIntent().getParcelableExtra("com.pelnenix.activeEvent"));
            intent.putExtras(bundle);
        }

        Hashtable<String,String> params = NavigatorUrl.parseQueryParameters(navUrl);
        // Every query parameter becomes a string extra, so screens read them without reparsing the
        // url.
        for(String key: params.keySet()) {
            intent.putExtra(key, params.get(key));
        }

        if (NavigationType.isClickUrl(navUrl)) {
            intent.putExtra("clickShortName", Uri.parse(navUrl).getLastPathSegment());
        }
        else if(NavigationType.typeForUrl(navUrl).equals(NavigationType.IMAGE_MAP_DETAIL)) {
            if(location != null) {
                navUrl = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
                intent.putExtra("tableName", "maps");
                intent.putExtra("oid", location.getMapOid());
                intent.putExtra("locationOids", location.getOid());
            }
        }

        intent.setAction(Intent.ACTION_VIEW);
        String urlScheme = context.getResources().getString(R.string.cc_url_scheme);
        String urlHost = Uri.parse(navUrl).getHost();
        Uri.Builder uriBuilder = new Uri.Builder();
        // As above, the nx scheme is swapped for the app scheme; path segments are dropped,
        // keeping only host and query.
        uriBuilder.scheme(urlScheme).authority(urlHost).encodedQuery(Uri.parse(navUrl).getEncodedQuery());

        intent.setDataAndNormalize(uriBuilder.build());
        return intent;
    }

    /**
     * Build an intent for a third-party application from an nx:// url.
     * Throws a NullIntentException when a PDF url is opened directly instead.
     *
     * @param context The activity context from which the intent will be sent.
     * @param url     The nx:// formatted location url.
     * @return An intent setup to transition in the app.
     */
    @Nullable
    public Intent buildIntentFromUrl(@NonNull Context context, @NonNull String url, boolean verbose) throws NullIntentException {
        // Unless verbose, PDF urls are opened in the app and no intent is returned; the exception
        // tells callers there is nothing to start.
        if(!verbose && NavigationType.typeForUrl(url) == NavigationType.PDF) {
            new PdfOpenManager(context, url).open();
            throw new NullIntentException();
        } else {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }

    /**
     * Defaults to non-verbose, so PDF urls are handled internally.
     */
    @Nullable
    public Intent buildIntentFromUrl(@NonNull Context context, @NonNull String url) throws NullIntentException {
        return buildIntentFromUrl(context, url, false);
    }

    /**
     * Build an intent for a third-party application from an nx:// url.
     * Immediately attempts to start the application with the generated
     * intent.
     *
     * @param context The activity context from which the intent will be sent.
     * @param url     The nx:// formatted location url.
     */
    public void startActivityIfSafeIntent(Context context, String url) {
        try {
            Intent intent = buildIntentFromUrl(context, url);

            if (intent != null) {
                // NEW_TASK is needed because the context may not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        } catch (ActivityNotFoundException | NullIntentException e) {
            // Failures are only logged; the caller receives no signal that nothing was started.
            CCLogger.error(TAG, "startActivityIfSafeIntent", (e instanceof ActivityNotFoundException) ? "No app to accept the intent" : "Intent null");
        }
    }

    /**
     * Directly goes to My Profile tab with a specified anchor
     *
     * @param anchor     anchor
     * @param linkTo     link target, used when no anchor is given
     * @param activity   activity
     */
    public void showProfileSettings(String anchor, String linkTo, FragmentActivity activity) {

        // Profile editing needs the network, so an offline alert is shown instead.
        if (!NetworkAvailabilityCheck.isOnline()) {
            OfflineDialogBuilder.defaultOfflineAlert(activity.getSupportFragmentManager());
            return;
        }

        String urlToOpen = String.format("%s/?%s=%s", "nx://userEdit", "url", "profile");
        // Anchor wins over linkTo; only one of them is appended. Values are appended without
        // encoding.
        if (!TextUtils.isEmpty(anchor)) {
            urlToOpen = String.format("%s&%s=%s", urlToOpen, "anchor", anchor);
        }
        else if (!TextUtils.isEmpty(linkTo)) {
            urlToOpen = String.format("%s&%s=%s", urlToOpen, "link_to", linkTo);
        }
        Intent intent = buildBaseActivityIntentFromNxUrl(activity, urlToOpen);
        // Parameters are put again even though the intent builder already added them, so the url's
        // values override any with the same key.
        Hashtable<String,String> params = NavigatorUrl.parseQueryParameters(urlToOpen);
        for(String key: params.keySet()) {
            intent.putExtra(key, params.get(key));
        }
        activity.startActivity(intent);
    }

    /**
     * Determines whether the URL maps to a known navigation type
     *
     * @param url  url to check
     * @return true if the URL is supported, otherwise false
     */
    public static boolean isSupportedURL(final String url) {
        return !NavigationType.typeForUrl(url).equals(NavigationType.INVALID);
    }

    /**
     * Determines whether the feature behind the URL is turned off.
     *
     * @param url  url to check
     * @return true if the URL leads to a disabled feature
     */
    public static boolean isFlaggedOff(String url) {
        // Sponsors, messaging and travel data each depend on a feature switch; any other url, and
        // null or empty, is never flagged off.
        if (!TextUtils.isEmpty(url) && url.startsWith("nx://sponsors")) {
            return !ApplicationSettings.isFeatureEnabled("sponsorship");
        }
        else if(!TextUtils.isEmpty(url) && (url.contains("nx://inbox") || url.contains("nx://sendMessage"))) {
            Event selectedEvent = Event.getSelectedEvent();
            // Messaging counts as off when there is no selected event.
            return selectedEvent == null || !selectedEvent.isMessagingEnabled();
        }
        else if (!TextUtils.isEmpty(url) && url.startsWith("nx://travelData")) {
            return !ApplicationSettings.isFeatureEnabled("travel_data");
        }
        else {
            return false;
        }
    }

}
