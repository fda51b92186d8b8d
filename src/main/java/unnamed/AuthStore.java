/*
 * Keeps the password in its own private preferences file. Builds the Basic authorization value
 * that BackendClient adds to every request.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import de.miralor.applike.utils.DeviceUtils;

import okhttp3.Credentials;

/**
 * The user's password, kept beside the device uuid, and the authorization made of both.
 */
public class AuthStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("applike-user", Context.MODE_PRIVATE);
    }

    public static void setUserPassword(Context context, String password) {
        prefs(context).edit().putString("password", password).apply();
    }

    public static String getUserPassword(Context context) {
        // Returns an empty string when no password is stored.
        return prefs(context).getString("password", "");
    }

    /**
     * HTTP Basic credentials of uuid:password, or "" until both are stored.
     */
    public static String getAuthToken(Context context) {
        // Only checks that both keys exist in this file. The uuid value itself is fetched from
        // DeviceUtils.
        if (!prefs(context).contains("uuid") || !prefs(context).contains("password")) {
            return "";
        }
        return Credentials.basic(DeviceUtils.getDeviceUUID(context), getUserPassword(context));
    }
}
