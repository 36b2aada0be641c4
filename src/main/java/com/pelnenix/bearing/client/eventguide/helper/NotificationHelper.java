/*
 * Posts and updates one ongoing progress notification for map preparation, and cancels it. The
 * notification uses the fixed id 1337 and the "OtherNotifications" channel. The caller's context
 * is held weakly, so the show methods do nothing once that context has been collected. The
 * NotificationManager comes from the application context, which lets the static dismiss method run
 * without an instance. Repeated show calls reuse the same id and replace the earlier notification.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.lang.ref.WeakReference;

public class NotificationHelper {

    /**
     * A weak reference keeps the helper from holding the caller's context alive. getContext
     * returns null once it has been collected.
     */
    WeakReference<Context> contextRef;


    public NotificationHelper(Context context) {
        setContext(context);
    }

    protected Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    protected void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private static NotificationManager getManager(){
        return (NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The builder uses the weakly held context, so callers check getContext first, as both show
     * methods do.
     */
    protected NotificationCompat.Builder getNotificationBuilder(){
        return new NotificationCompat.Builder(getContext(), "com.pelnenix.channel.OtherNotifications")
                .setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
    }

    /**
     * Shows the ongoing map preparation notification with a progress bar.
     *
     * @param currentProgress Current progress of the map.
     * @param progressMax Max value of the progress bar.
     * @param progressText Progress description, shown as the content text when not null.
     */
    public void showMapNotification(int currentProgress, int progressMax, String progressText) {
        if (getContext() == null)
            return;
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        notificationBuilder.setContentTitle(ApplicationDelegate.getContext().getString(R.string.preparing_maps));
        notificationBuilder.setOngoing(true);

        Intent intent = new Intent();
        notificationBuilder.setContentIntent(PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));

        if (progressText != null)
            notificationBuilder.setContentText(progressText);

        // The bar is determinate, so it is filled currentProgress out of progressMax; for example,
        // 30 of 120 is a quarter.
        notificationBuilder.setProgress( progressMax,  currentProgress,  false);

        // This id matches dismissMapNotification, so each call updates the notification it
        // cancels.
        getManager().notify(1337, notificationBuilder.build());
    }

    /**
     * Dismisses the main map notification
     */
    public static void dismissMapNotification() {
        getManager().cancel(1337);
    }

    public void showMapNotification(int currentProgress, int progressMax, int stringResource, Object... formatArgs) {
        if (getContext() == null)
            return;
        // The format arguments are resolved against the held context, which is why the null check
        // comes first.
        showMapNotification(currentProgress, progressMax, getContext().getString(stringResource, formatArgs));
    }
}
