/*
 * Static getters and setters over one private preferences file, so the values survive process
 * restarts and every caller in the app sees the same values. Writes use apply, which updates
 * memory at once and writes to disk in the background, so a read right after a write already sees
 * the new value. Flags fall back to the caller's default, while the advertising id and messaging
 * token fall back to null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps between runs, in its shared preferences.
 */
public class ActiveAppStore {
    /**
     * The file is looked up on every call. Android caches preferences by name, so all methods here
     * share one instance.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("applike-active", Context.MODE_PRIVATE);
    }

    public static boolean getUsageHistorySent(Context context, boolean defaultValue) {
        return prefs(context).getBoolean("usage_history_sent", defaultValue);
    }

    public static void setUsageHistorySent(Context context, boolean sent) {
        prefs(context).edit().putBoolean("usage_history_sent", sent).apply();
    }

    /**
     * This class has no call that sets the flag back to false. Once written, it stays true here.
     */
    public static void setUsageStatsManagerActive(Context context) {
        prefs(context).edit().putBoolean("usage_stats_manager_active", true).apply();
    }

    public static boolean isUsageStatsManagerActive(Context context, boolean defaultValue) {
        return prefs(context).getBoolean("usage_stats_manager_active", defaultValue);
    }

    public static String getJwsResult(Context context, String defaultValue) {
        return prefs(context).getString("jws_result", defaultValue);
    }

    public static void setJwsResult(Context context, String jwsResult) {
        prefs(context).edit().putString("jws_result", jwsResult).apply();
    }

    public static String getAdvertisingId(Context context) {
        return prefs(context).getString("advertising_id", null);
    }

    public static void setAdvertisingId(Context context, String advertisingId) {
        prefs(context).edit().putString("advertising_id", advertisingId).apply();
    }

    /**
     * This key is only read here. With no stored value, the result is false.
     */
    public static boolean isAppInTesting(Context context) {
        return prefs(context).getBoolean("app_in_testing", false);
    }

    public static String getFcmToken(Context context) {
        return prefs(context).getString("fcm_token", null);
    }

    public static void setFcmToken(Context context, String token) {
        prefs(context).edit().putString("fcm_token", token).apply();
    }
}
