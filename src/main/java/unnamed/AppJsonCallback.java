/*
 * OkHttp callback for the app JSON request. A successful body is placed on the job, where the
 * promotion timeout task polls for it. HTTP errors and network failures are only logged and leave
 * pendingText unchanged.
 */
package unnamed;

import de.miralor.applike.notifications.AppPromotion;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Keeps the promoted app's JSON in the job's pendingText.
 */
public class AppJsonCallback implements Callback {
    private final AppPromotion job;

    public AppJsonCallback(AppPromotion job) {
        this.job = job;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            // Runs on an OkHttp worker thread. string() reads the whole body into memory.
            job.pendingText = response.body().string();
        } else {
            AppLogger.error("Could not load the app JSON", "HTTP " + response.code(), null, job);
        }
        response.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        AppLogger.error("Could not load the app JSON", null, e, job);
    }
}
