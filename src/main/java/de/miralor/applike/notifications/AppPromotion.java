package de.miralor.applike.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.AppLogger;
import unnamed.AppPromoData;
import unnamed.AppJsonCallback;
import unnamed.AuthStore;
import unnamed.BackendClient;
import unnamed.PromotionTimeoutTask;

/**
 * Job that loads a promotion's two images and app JSON, then hands the follow-up to
 * PromotionTimeoutTask on a Handler.
 */
public class AppPromotion extends JobService {

    public static String paramAppTitle = "app_title";
    public static String paramAppID = "app_id";
    public static String paramSmallURL = "small_url";
    public static String paramBigURL = "big_url";
    public static String paramPromoText = "promo_text";
    public static String paramCampaingID = "campaign_id";
    public static String paramTrackingLink = "tracking_link";
    /**
     * Delay before the first PromotionTimeoutTask run, in milliseconds.
     */
    public static Long delayMillis = 1000L;
    /**
     * Host that serves the promotion images.
     */
    public static String imageHost = "https://images.promo-backend.example";

    /**
     * Stay null until the matching ImageLoadTask finishes, and also after a failed load.
     */
    public Bitmap smallBitmap = null;
    public Bitmap bigBitmap = null;
    public String pendingText = "";
    public Long elapsedMillis = 0L;
    public Long timeoutMillis = 10000L;

    /**
     * Fetches one promotion image. The result is delivered on the main thread through setBitmap.
     */
    private class ImageLoadTask extends AsyncTask<AppPromoData,Void,Bitmap> {

        public boolean isBigImage;
        public Context context;

        public ImageLoadTask(boolean isBigImage, Context context) {
            this.isBigImage = isBigImage;
            this.context = context;
        }

        @Override
        public Bitmap doInBackground(AppPromoData... appPromoData) {
            // Exactly one AppPromoData is expected. Anything else yields a null bitmap.
            if (appPromoData.length != 1) {
                return null;
            }
            try {
                AppPromoData promoData = appPromoData[0];

                OkHttpClient genericHTTPClient = new OkHttpClient();
                String url;
                if (isBigImage) {
                    // The image path is appended to the host as is, so it must begin with "/":
                    // "/b.png" gives ".../b.png".
                    url = imageHost + promoData.bigImage;
                } else {
                    url = imageHost + promoData.smallImage;
                }
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("authorization",AuthStore.getAuthToken(this.context))
                        .build();
                // Null is returned when there is no body, when the bytes cannot be decoded, or
                // after an IOException.
                try (Response response = genericHTTPClient.newCall(request).execute()) {
                    if (response.body() != null) {
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, so the bitmap fields are only written from there.
            setBitmap(AppPromotion.this, isBigImage, bitmap);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // A missing extra is read as null rather than raising an error.
            AppPromoData promoData = new AppPromoData(
                    params.getExtras().getString(paramAppTitle),
                    params.getExtras().getString(paramAppID),
                    params.getExtras().getString(paramTrackingLink),
                    params.getExtras().getString(paramSmallURL),
                    params.getExtras().getString(paramBigURL),
                    params.getExtras().getString(paramPromoText),
                    params.getExtras().getString(paramCampaingID));

            // AsyncTask.execute uses the default serial executor, so the small image loads before
            // the big one.
            new ImageLoadTask(false, getApplicationContext()).execute(promoData);
            new ImageLoadTask(true, getApplicationContext()).execute(promoData);

            BackendClient backendClient = new BackendClient();
            backendClient.getAppJSONForAppID(this, promoData.appId, new AppJsonCallback(this));

            Handler handler = new Handler();
            // The Handler is bound to the looper of the thread running onStartJob.
            handler.postDelayed(new PromotionTimeoutTask(this, promoData, handler), delayMillis);
        } catch (Exception ex) {
            // Any failure is only logged. The job still reports itself finished.
            AppLogger.error("Error onStart AppPromotionJob",null, ex, this);
        }

        // False tells the scheduler the job is already done. The loads and the timeout task carry
        // on by themselves.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // the job is not rescheduled
        return false;
    }


    /**
     * Null overwrites any bitmap stored earlier.
     */
    public static void setBitmap(AppPromotion job, boolean isBigImage,Bitmap bitmap) {
        if (isBigImage) {
            job.bigBitmap = bitmap;
        } else {
            job.smallBitmap = bitmap;
        }
    }

    public static Long getElapsedMillis(AppPromotion job) {
        return job.elapsedMillis;
    }

    public static Long setElapsedMillis(AppPromotion job, Long elapsed) {
        job.elapsedMillis = elapsed;
        return elapsed;
    }

    public static Long getTimeoutMillis(AppPromotion job) {
        return job.timeoutMillis;
    }

}
