/*
 * Bridges the usage-history request to a JavaScript promise. Every path resolves it with a boolean
 * and never rejects it. Only a successful response marks the history as sent in preferences.
 */
package unnamed;

import com.facebook.react.bridge.Promise;

import de.miralor.applike.rsmodule.ALNativeAQTHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Resolves sendUsageHistory's promise: true once the backend took the history, else false.
 */
public class UsageHistoryCallback implements Callback {
    private final ALNativeAQTHelper module;
    private final Promise promise;

    public UsageHistoryCallback(ALNativeAQTHelper module, Promise promise) {
        this.module = module;
        this.promise = promise;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            ActiveAppStore.setUsageHistorySent(module.context, true);
        } else {
            AppLogger.error("Usage history not taken", "HTTP " + response.code(), null, module.context);
        }
        // isSuccessful only reads the status code, so calling it after close still works.
        response.close();
        promise.resolve(response.isSuccessful());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        AppLogger.error("Could not send usage history", null, e, module.context);
        promise.resolve(false);
    }
}
