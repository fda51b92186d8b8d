/*
 * Collects device facts and manages app-side device state for the backend: advertising id, device
 * parameters, root and Play services checks, usage-stats access, storage and network checks, and
 * tracked promoted apps. The advertising id is cached in a static field that readAdvertiserId
 * fills from ActiveAppStore and refreshes only off the main thread, and getDeviceParams pulls it,
 * the FCM token and hardware data into one JSON object. Two native methods depend on the "ed"
 * library that the static initializer loads. Simple flags and the device UUID live in the
 * "applike-user" shared preferences.
 */
package de.miralor.applike.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import online.appflame.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActiveAppStore;
import unnamed.AuthStore;
import unnamed.SafetyNetTask;
import unnamed.AppLogger;
import unnamed.GooglePlayServices;
import unnamed.SafetyNetClients;
import unnamed.SafetyNetAttestation;
import unnamed.AdvertisingIdProvider;
import unnamed.AppDatabaseHelper;
import unnamed.AdvertisingIdCallback;
import unnamed.PromotedApp;
import unnamed.AdvertisingIdFetcher;
import unnamed.PlayServicesErrorListener;
import unnamed.SafetyNetSuccessListener;
import unnamed.SafetyNetFailureListener;
import unnamed.BackendDateParser;
import unnamed.FcmTokenManager;

public class DeviceUtils {
    /**
     * Returned by readAdvertiserId when neither the cache nor the store holds an id.
     */
    public static final String DEFAULT_ADVERTISER_ID = "errorReading";
    /**
     * Request code passed to the Play services error dialog, so the activity can recognise the
     * result of that dialog.
     */
    public static final int RESULT_GOOGLE_PLAY_SERVICES_RESOLVED = 9881;
    /**
     * Return codes of checkPlayServices.
     */
    public static final int PLAY_SERVICES_AVAILABLE = 1;
    public static final int PLAY_SERVICES_UNAVAILABLE = 0;
    public static final int PLAY_SERVICES_RESOLVABLE = -1;
    public static final String DEFAULT_DEVICE_TYPE = "phone";

    /**
     * Process-wide cache shared by every readAdvertiserId call; it is written from whichever
     * thread refreshes it.
     */
    public static String advertisingId = null;

    static {
        try {
            // If this fails, only the error is logged and class loading goes on, but calling
            // registerToken or getNumberAccounts afterwards throws UnsatisfiedLinkError.
            System.loadLibrary("ed");
        } catch (Throwable tr) {
            AppLogger.error("Couldn't load ed library", null, tr, null);
        }
    }

    /**
     * Converts json to promoted app entity and inserts it to the database.
     *
     * @param context        the Context
     * @param game           json string containing game information, if it cannot be parsed nothing will be done
     * @param isGoPlayButton true if the user pressed play button, false otherwise
     */
    public static void insertGameToTrack(Context context, String game, boolean isGoPlayButton) {
        if (Boolean.parseBoolean("true") && !Boolean.parseBoolean("true")) {
            return;
        }

        PromotedApp promotedApp = new PromotedApp();
        try {
            JSONObject appJson = new JSONObject(game);
            promotedApp.setAppId(appJson.getString("app_id"));
            JSONArray usageBookingData = appJson.getJSONArray("usage_booking_data");

            // The played seconds add the status seconds to the seconds of the previous level's
            // entry. For level 3 that entry is index 1 of usage_booking_data; for level 1 nothing
            // is added.
            int current_level = appJson.getJSONObject("status").getInt("level");
            int currentLevelTime = (current_level > 1) ? usageBookingData.getJSONObject(current_level - 2).getInt("seconds") : 0;
            promotedApp.setPlayedSecs(appJson.getJSONObject("status").getInt("seconds") + currentLevelTime);
            promotedApp.setCurrentLevel(current_level);

            String lastTimeBooked = appJson.getString("usage_booking_last_at");
            // An empty usage_booking_last_at is stored as 0 rather than parsed.
            Date lastTime = (!lastTimeBooked.equals("")) ? BackendDateParser.formatFromBackendDate(lastTimeBooked) : null;
            promotedApp.setLastTimeBooked(lastTime == null ? 0 : lastTime.getTime());
            // Install state codes: 1 when the backend reports an install time, 0 plus a candidate
            // date when the play button started it, and 2 otherwise.
            if (!appJson.getString("installed_at").isEmpty()) {
                //app installed:
                promotedApp.setInstalled(1);
            } else if (isGoPlayButton) {
                // app not found on device yet, started from the play button
                promotedApp.setInstalled(0);
                promotedApp.setCandidateDate(new Date());
            } else {
                // app not found on device yet
                promotedApp.setInstalled(2);
            }

            JSONArray levels = appJson.optJSONArray("usage_booking_data");
            // The last booking entry gives the maximum level and its seconds, and index
            // current_level - 1 gives the current level's seconds.
            JSONObject lastLevelData = levels.getJSONObject(levels.length() - 1);
            promotedApp.setMaxLevel(lastLevelData.getInt("level"));
            promotedApp.setMaxLevelTime(lastLevelData.getInt("seconds"));
            promotedApp.setCurrentLevelTime(levels.getJSONObject(current_level - 1).getInt("seconds"));
        } catch (JSONException e) {
            AppLogger.error("Could not convert json to promoted app entity", null, e, null);
            // Any missing key or bad JSON drops the whole entity, so nothing partial reaches the
            // database.
            promotedApp = null;
        }

        if (promotedApp != null) {
            AppDatabaseHelper.getHelper(context).insertAppToTrack(context, promotedApp);
        }
    }

    /**
     * Returns the stored advertising id. When called off the main thread, the id is
     * read again from play services and stored if it changed.
     *
     * @param context the Context
     */
    public static String readAdvertiserId(final Context context) {
        // load the stored id
        if (advertisingId == null) {
            advertisingId = ActiveAppStore.getAdvertisingId(context);
        }
        // Play services is queried only off the main thread. A main-thread call returns the cached
        // or stored value unchanged.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // In testing mode the stored id is never refreshed.
            if (context != null && !ActiveAppStore.isAppInTesting(context)) {
                try {
                    String adId = AdvertisingIdProvider.getAdvertisingIdInfo(context.getApplicationContext()).getId();
                    // The store and cache are written only when the fresh id differs. Any
                    // exception, including a null id, is logged and the old value kept.
                    if (!adId.equals(advertisingId)) {
                        AppLogger.cinfo("Advertising id changed", "New: " + adId + ", old: " + advertisingId, context);
                        ActiveAppStore.setAdvertisingId(context, adId);
                        advertisingId = adId;
                    }
                } catch (Exception e) {
                    AppLogger.error("Could not read the advertising id", null, e, null);
                }
            }
        }
        return advertisingId != null ? advertisingId : DEFAULT_ADVERTISER_ID;
    }


    public static void updateFCMIDIfNeeded(Context context) {
        FcmTokenManager.updateFCMToken(context, ActiveAppStore.getFcmToken(context));
    }

    public static void initAdvertisingId(Context context, final AdvertisingIdCallback advertisingIdCallback) {
        // This local shadows the static cache and reads the store directly. When an id exists, the
        // callback runs at once on the caller's thread; otherwise the fetcher runs on AsyncTask's
        // serial executor and is given the callback.
        String advertisingId = ActiveAppStore.getAdvertisingId(context);
        if (advertisingId == null) {
            AsyncTask.execute(new AdvertisingIdFetcher(context, advertisingIdCallback));
        } else {
            advertisingIdCallback.finished();
        }
    }


    @SuppressWarnings("SameReturnValue")
    public static JSONObject getDeviceParams(final Context context) throws JSONException {
        JSONObject params = new JSONObject();

        Point displaySize = getDisplaySize(context);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        params.put("androidId", androidId);
        params.put("password", AuthStore.getUserPassword(context));
        params.put("deviceId", "");
        // When getDeviceParams runs off the main thread, this may also refresh and persist a
        // changed advertising id.
        params.put("advertiserId", readAdvertiserId(context));
        params.put("fcmRegistrationId", FcmTokenManager.getFCMToken(context));
        params.put("osVersion", System.getProperty("os.version"));
        params.put("osApiLevel", String.valueOf(Build.VERSION.SDK_INT));
        params.put("deviceName", Build.DEVICE);
        params.put("modelName", Build.MODEL);
        params.put("productName", Build.PRODUCT);
        params.put("displayWidth", String.valueOf(displaySize.x));
        params.put("displayHeight", String.valueOf(displaySize.y));
        params.put("locale", Locale.getDefault().toString());
        params.put("architecture", System.getProperty("os.arch"));
        // From Lollipop on, all supported ABIs are comma-joined, e.g. "arm64-v8a,armeabi-v7a".
        // Before that, CPU_ABI is used, with CPU_ABI2 appended unless it is "unknown".
        params.put("abis", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? TextUtils.join(",", Build.SUPPORTED_ABIS) : Build.CPU_ABI + ("unknown".equals(Build.CPU_ABI2) ? "" : "," + Build.CPU_ABI2));
        params.put("dataDir", context.getApplicationInfo().dataDir);

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the country code is sent as an empty string.
        String simCountry = manager != null ? manager.getSimCountryIso() : "";
        params.put("countryCode", simCountry);

        // The key "rooted" is added only when true, so its absence means no su path was found.
        if (isDeviceRooted()) {
            params.put("rooted", String.valueOf(true));
        }

        params.put("type", getDeviceType(context));

        return params;
    }

    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Context context) {
        Point point = new Point(0, 0);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the caller gets a 0 by 0 size rather than null.
        if (wm == null) {
            return point;
        }
        // includes window decorations (statusbar bar/menu bar)
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    public static String getCleanAppId() {
        // Strips any ".debug" part from the package literal; with this literal the string comes
        // back unchanged.
        return "online.appflame.app".replace(".debug", "");
    }

    /**
     * returns user's locale
     */
    public static String getDeviceLocale(Context context) {
        // The context is unused; the locale comes from the system configuration, not from the
        // app's own resources.
        return Resources.getSystem().getConfiguration().locale.toString();
    }

    /**
     * Returns the device type "phone" or "tablet"
     */
    public static String getDeviceType(final Context context) {
        // The isTablet boolean resource decides the type; any false value yields "phone".
        if (context.getResources().getBoolean(io.adjoe.sdk.R.bool.isTablet)) {
            return "tablet";
        } else {
            return DEFAULT_DEVICE_TYPE;
        }
    }

    public static void hideSoftKeyboard(Activity context) {
        // Without a focused view there is no window token to pass, so nothing happens.
        if (context.getCurrentFocus() != null) {
            InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Check if the device is rooted or not
     */
    public static boolean isDeviceRooted() {
        String[] paths = {"/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"};

        // Only checks whether well-known su and Superuser paths exist, and returns at the first
        // one found.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }

        }
        return false;
    }


    public static native String registerToken(final Context context, String token);

    /**
     * Returns a random hex string of the given length.
     * Not very unique or complex method
     */
    public static String getRequestToken(int length) {
        // Each int gives 1 to 8 hex digits, because leading zeros are dropped. The loop appends
        // until the length is reached, then cuts to exactly length. For 10, two ints give at most
        // 16 digits, cut to 10. A length of 0 gives "", and a negative length makes substring
        // throw.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt()));
        }
        return sb.toString().substring(0, length);
    }

    /**
     * Check play services for the activity
     *
     * @return PLAY_SERVICES_AVAILABLE, PLAY_SERVICES_RESOLVABLE or PLAY_SERVICES_UNAVAILABLE
     */
    public static int checkPlayServices(Activity activity) {
        GooglePlayServices googleAPI = GooglePlayServices.INSTANCE;
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // A user-resolvable error shows the Play services dialog right away, and the caller only
        // learns that resolution was offered.
        if (result != GooglePlayServices.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, RESULT_GOOGLE_PLAY_SERVICES_RESOLVED, new PlayServicesErrorListener(activity)).show();
                return PLAY_SERVICES_RESOLVABLE;
            }
            return PLAY_SERVICES_UNAVAILABLE;
        }
        return PLAY_SERVICES_AVAILABLE;
    }

    public static void setDeviceUUID(Context context, String uuid) {
        // Stored asynchronously with apply, in the same preferences file read by getDeviceUUID.
        context.getSharedPreferences("applike-user", Context.MODE_PRIVATE).edit().putString("uuid", uuid).apply();
    }


    public static String getDeviceUUID(Context context) {
        // Returns the literal "uuid" when no UUID has been stored yet.
        return context.getSharedPreferences("applike-user", Context.MODE_PRIVATE).getString("uuid", "uuid");
    }


    public static void setServiceAllowed(Context context) {
        // This only ever sets the flag to true; nothing in this class clears it.
        context.getSharedPreferences("applike-user", Context.MODE_PRIVATE).edit().putBoolean("service_allowed", true).apply();
    }

    public static boolean isServiceAllowed(Context context) {
        return context.getSharedPreferences("applike-user", Context.MODE_PRIVATE).getBoolean("service_allowed", false);
    }

    public static void requestSafetyNetCheck(Activity context, byte[] nonce) {
        if (GooglePlayServices.INSTANCE.isGooglePlayServicesAvailable(context) != GooglePlayServices.SUCCESS) {
            // Stores a marker text in place of a JWS result, so readers of that result see why no
            // attestation ran.
            ActiveAppStore.setJwsResult(context, "play services unavailable");
        } else {
            AppLogger.cinfo("Play services are available", context);
            String key = context.getString(R.string.safetynet_api_key);
            SafetyNetTask<SafetyNetAttestation.Response> task = SafetyNetClients.getClient(context)
                    .attest(nonce, key);
            // The result is handled by the listeners, which are bound to the activity's lifecycle;
            // this method returns before the attestation finishes.
            task.addOnSuccessListener(context, new SafetyNetSuccessListener(context));
            task.addOnFailureListener(context, new SafetyNetFailureListener(context));
        }
    }

    public static native int getNumberAccounts();

    public static boolean isUsageAllowed(Context context) {
        // Above Lollipop, or when the store reports the usage stats manager active, the app op is
        // checked. Otherwise access counts as allowed, and in testing mode it also falls through
        // to true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP || ActiveAppStore.isUsageStatsManagerActive(context, false)) {
            if (!ActiveAppStore.isAppInTesting(context)) {
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                    AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    int mode = AppOpsManager.MODE_DEFAULT;
                    if (appOpsManager != null) {
                        mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                ai.uid, ai.packageName);
                    }
                    // MODE_DEFAULT leaves the decision to the PACKAGE_USAGE_STATS permission; any
                    // other mode counts only if it is MODE_ALLOWED.
                    if (mode == AppOpsManager.MODE_DEFAULT) {
                        return (context.checkCallingOrSelfPermission(
                                android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
                    } else {
                        return mode == AppOpsManager.MODE_ALLOWED;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the app's own package cannot be found, access is reported as denied.
                    return false;
                }
            }
        } else {
            return true;
        }
        return true;
    }


    public static long getFreeSpaceOnDevice(Context context) {
        long freeSpaceInternalMemory = new File(context.getFilesDir().getAbsoluteFile().toString()).getUsableSpace();
        long freeSpaceExternalMemory = 0;
        // Emulated external storage shares internal space, so it is added only when separate.
        // Internal space is usable space, while external space is free space.
        if (!Environment.isExternalStorageEmulated()) {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir != null) {
                freeSpaceExternalMemory = externalDir.getFreeSpace();
            }
        }
        // Bytes are divided by 1024 twice into whole MiB, e.g. 3,221,225,472 bytes gives 3072.
        return (freeSpaceExternalMemory + freeSpaceInternalMemory) / 1024 / 1024; //result in mb
    }

    public static boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A network id of -1 means Wi-Fi is on but not associated with any network.
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
    }

    public static boolean isPackageInstalled(Context context, String candidate) {
        try {
            // A missing package throws NameNotFoundException, which is mapped to false.
            context.getPackageManager().getPackageInfo(candidate, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isLocalTimeValid(Date jwsDate) {
        final Date localDate = Calendar.getInstance().getTime();
        // 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, or seven days, which still fits in an int.
        // The local clock passes only when it lies strictly inside seven days before or after the
        // JWS date.
        final Date earlyDate = new Date(jwsDate.getTime() - 1000 * 60 * 60 * 24 * 7);
        final Date lateDate = new Date(jwsDate.getTime() + 1000 * 60 * 60 * 24 * 7);


        return localDate.after(earlyDate) && localDate.before(lateDate);
    }
}
