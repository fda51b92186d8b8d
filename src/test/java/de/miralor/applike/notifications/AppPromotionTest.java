/*
 * Robolectric tests that run an AppPromotion job against a mock web server serving the app JSON
 * and PNG images. They advance the main looper through the polling task, then check the posted
 * notification and the tracked database row. One test serves everything. The other points the
 * images at a stopped server, so only the JSON loads and the notification waits for the timeout.
 */
package de.miralor.applike.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;

import de.miralor.applike.rsmodule.ModuleTestBase;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AppDatabaseHelper;
import unnamed.PromotedApp;

public class AppPromotionTest extends ModuleTestBase {
    /**
     * app_id matches the id the job requests, so the /apps/com.promo path serves this body.
     */
    private static final String APP_JSON = "{\"app_id\":\"com.promo\",\"installed_at\":\"\",\"usage_booking_last_at\":\"\","
            + "\"status\":{\"level\":1,\"seconds\":0},\"usage_booking_data\":[{\"level\":1,\"seconds\":60}]}";
    /** The JobScheduler's part: the service started with a promotion's extras. */
    private AppPromotion startJob(boolean imagesServed) throws Exception {
        // An 8x8 PNG encoded once and served for every path other than the app JSON, so both image
        // URLs get a decodable body.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/apps/com.promo")) {
                    return new MockResponse().setBody(APP_JSON);
                }
                return new MockResponse().setBody(new Buffer().write(png.toByteArray()));
            }
        });
        // Starting and then shutting down a second server yields an address with nothing
        // listening, so image requests fail while the JSON still loads.
        if (!imagesServed) {
            MockWebServer gone = new MockWebServer();
            gone.start();
            // Stripping the trailing slash lets relative paths such as /s.png join without a
            // double slash.
            AppPromotion.imageHost = gone.url("").toString().replaceAll("/$", "");
            gone.shutdown();
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString(AppPromotion.paramAppTitle, "Promo Game");
        extras.putString(AppPromotion.paramAppID, "com.promo");
        extras.putString(AppPromotion.paramSmallURL, "/s.png");
        extras.putString(AppPromotion.paramBigURL, "/b.png");
        extras.putString(AppPromotion.paramPromoText, "Play and earn");
        extras.putString(AppPromotion.paramTrackingLink, "https://track.example/promo");
        AppPromotion job = Robolectric.buildService(AppPromotion.class).create().get();
        // Only the job id 1 and the extras get values; the other arguments are nulls and defaults.
        job.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null));
        // Waits up to 100 × 50 ms = 5 s for network callbacks: until the JSON arrives and, when
        // images are served, until both bitmaps are set. Idling the main looper runs work already
        // due in between.
        for (int i = 0; i < 100 && (job.pendingText.isEmpty() || (imagesServed && (job.smallBitmap == null || job.bigBitmap == null))); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return job;
    }

    private Notification posted(AppPromotion job) {
        // Exactly one notification must exist.
        List<Notification> notifications = shadowOf((NotificationManager) job.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Promo Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play and earn", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the tap carries the tracking link as its data URI.
        assertEquals(Uri.parse("https://track.example/promo"), shadowOf(notification.contentIntent).getSavedIntent().getData());
        return notification;
    }

    @Test
    public void showsPromotionWithPicturesAndTracksTheApp() throws Exception {
        AppPromotion job = startJob(true);
        // Advancing one delay step lets the polling task run. With everything loaded, it posts at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppPromotion.delayMillis));
        assertNotNull(posted(job).extras.get(Notification.EXTRA_PICTURE));
        // Elapsed staying below the timeout shows the notification came from the loaded path
        // rather than the timeout.
        assertTrue(AppPromotion.getElapsedMillis(job) < AppPromotion.getTimeoutMillis(job));
        PromotedApp tracked = AppDatabaseHelper.getHelper(job).getAllPromotedApps(job, 0).get(0);
        assertEquals("com.promo", tracked.getAppId());
        // 0 is the candidate code from PromotedApp's status list.
        assertEquals(0, tracked.isInstalled());
    }

    @Test
    public void showsPromotionWithoutPicturesAfterTimeout() throws Exception {
        AppPromotion job = startJob(false);
        // Two steps short of the timeout nothing may be posted yet, because the bitmaps never
        // arrive and polling continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppPromotion.getTimeoutMillis(job) - 2 * AppPromotion.delayMillis));
        assertTrue(shadowOf((NotificationManager) job.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // The last two steps bring elapsed up to the timeout, so the task posts without a picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * AppPromotion.delayMillis));
        assertNull(posted(job).extras.get(Notification.EXTRA_PICTURE));
    }
}
