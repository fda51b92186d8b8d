/*
 * A Handler poll that reposts itself. Each run adds one delay step to the job's elapsed time and
 * reposts until both bitmaps and pendingText are filled or the timeout is reached. Other callbacks
 * fill those fields on the job, so the task only sees their results between runs.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import de.miralor.applike.notifications.AppPromotion;
import de.miralor.applike.utils.DeviceUtils;

/**
 * Waits for the promotion's images and app JSON, up to the job's timeout, then shows the
 * notification and tracks the app.
 */
public class PromotionTimeoutTask implements Runnable {
    private static final String CHANNEL_ID = "promotions";

    private final AppPromotion job;
    private final AppPromoData promoData;
    private final Handler handler;

    public PromotionTimeoutTask(AppPromotion job, AppPromoData promoData, Handler handler) {
        this.job = job;
        this.promoData = promoData;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Elapsed time counts scheduled steps, not wall time. With a 500 ms step, the third run
        // records 1500 ms whatever the real delay was.
        long elapsed = AppPromotion.setElapsedMillis(job, AppPromotion.getElapsedMillis(job) + AppPromotion.delayMillis);
        boolean allLoaded = job.smallBitmap != null && job.bigBitmap != null && !job.pendingText.isEmpty();
        if (!allLoaded && elapsed < AppPromotion.getTimeoutMillis(job)) {
            handler.postDelayed(this, AppPromotion.delayMillis);
            return;
        }
        showNotification();
        // Without JSON there is nothing to insert, so a timed-out promotion still notifies but
        // tracks no app.
        if (!job.pendingText.isEmpty()) {
            // The notification offers the tracking link, so an install within the hour is credited.
            DeviceUtils.insertGameToTrack(job, job.pendingText, true);
        }
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        NotificationManager manager = (NotificationManager) job.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from API 26. Creating a channel again with the same id keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Promotions", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(job, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(job);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(promoData.appTitle)
                .setContentText(promoData.promoText)
                .setAutoCancel(true);
        if (promoData.trackingLink != null) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(promoData.trackingLink));
            // FLAG_IMMUTABLE is required for pending intents from Android 12. A tap opens the
            // tracking link in whatever app handles that URL.
            builder.setContentIntent(PendingIntent.getActivity(job, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (job.smallBitmap != null) {
            builder.setLargeIcon(job.smallBitmap);
        }
        if (job.bigBitmap != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(job.bigBitmap));
        }
        // The id is fixed, derived from the channel name, so a later promotion replaces this
        // notification instead of adding a second one.
        manager.notify(CHANNEL_ID.hashCode(), builder.build());
    }
}
