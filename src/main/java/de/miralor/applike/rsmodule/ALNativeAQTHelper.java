package de.miralor.applike.rsmodule;

import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.miralor.applike.utils.DeviceUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActiveAppStore;
import unnamed.AppManagerRegistry;
import unnamed.AppLogger;
import unnamed.AppUsageRecord;
import unnamed.AppUsageTracker;
import unnamed.AuthStore;
import unnamed.BackendClient;
import unnamed.BackendDateParser;
import unnamed.UsageHistoryCallback;

/**
 * React Native module that sends app usage data to the backend.
 */
public class ALNativeAQTHelper extends ReactContextBaseJavaModule {

    @Override
    public String getName() {
        return "ALNativeAQTHelper";
    }

    public ReactApplicationContext context;

    public ALNativeAQTHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @ReactMethod
    public void sendAppUsage() {
        AppManagerRegistry.APPMANAGER.sendPartnerAppUsage(this.getReactApplicationContext());
    }


    @ReactMethod
    public void sendUsageHistory(Promise promise) {
        // Usage history requires the usage stats API, so older devices resolve true with nothing
        // sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                // Nothing is sent when the history was already sent, there is no auth token, or
                // usage access is not granted. The promise then resolves true.
                if (!ActiveAppStore.getUsageHistorySent(this.getReactApplicationContext(), false)
                        && !AuthStore.getAuthToken(this.getReactApplicationContext()).isEmpty()
                        && DeviceUtils.isUsageAllowed(this.getReactApplicationContext())) {
                    List<AppUsageRecord> installedAppsUsage = AppUsageTracker.getInstalledAppsUsageHistory(getReactApplicationContext());
                    JSONArray appsArray = new JSONArray();
                    for (AppUsageRecord appUsage : installedAppsUsage) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("appId", appUsage.getAppString());
                        jsonObject.put("lastStop", BackendDateParser.formatToBackendDate(new Date(appUsage.getStop())));
                        // Milliseconds to seconds, for example 90000 gives 90.
                        jsonObject.put("secondsCum", appUsage.getDiffCum() / 1000);
                        appsArray.put(jsonObject);
                    }
                    AppLogger.cinfo("Send usage history for " + appsArray.length() + " apps", this.getReactApplicationContext());
                    BackendClient backendClient = new BackendClient();
                    // From here the promise is resolved by UsageHistoryCallback, not by this
                    // method.
                    backendClient.sendUsageHistoryToBackend(this.getReactApplicationContext(), appsArray.toString(), new UsageHistoryCallback(this, promise));
                } else {
                    promise.resolve(true);
                }
            } catch (Exception ex){
                // Every failure, including JSON errors, resolves false rather than rejecting.
                promise.resolve(false);
                AppLogger.error("Exception while trying to send usage history", null, ex, this.getReactApplicationContext());
            }
        } else {
            AppLogger.cinfo("Device does not support usage history", this.getReactApplicationContext());
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void setUsageStatsManagerActive() {
        ActiveAppStore.setUsageStatsManagerActive(this.getReactApplicationContext());
    }

    @ReactMethod
    public void insertAppToTrack(String appString){
        DeviceUtils.insertGameToTrack(this.getReactApplicationContext(), appString, false);
    }
}
