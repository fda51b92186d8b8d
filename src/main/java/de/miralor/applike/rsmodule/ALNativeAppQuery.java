package de.miralor.applike.rsmodule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.miralor.applike.utils.DeviceUtils;
import de.miralor.aqt.AlarmManager_SetupReceiver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppDatabaseHelper;
import unnamed.AppLogger;
import unnamed.AppManagerRegistry;
import unnamed.BackendDateParser;
import unnamed.InstalledAppEntry;
import unnamed.PromotedApp;

/**
 * React Native module that lists installed apps and marks installs that came from tracked
 * promotions.
 */
public class ALNativeAppQuery extends ReactContextBaseJavaModule {

    @Override
    public String getName() {
        return "ALNativeAppQuery";
    }

    /**
     * One hour in milliseconds (3,600,000). This is the window for crediting a tracked install.
     */
    public static final long HOUR = 60*60*1000;
    public ReactApplicationContext context;

    public ALNativeAppQuery(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @ReactMethod
    public void getInstalledAppsJson(boolean grantPermissionToAppUsage, Callback callback) {
        String json = "";
        if (!grantPermissionToAppUsage) {
            AppLogger.cinfo ("Could not get installed apps: No permission was given", context);
            // without permission the callback is not invoked
            return;
        } else {
            boolean isPartner = false;
            try {
                List<InstalledAppEntry> appEntryList =
                        AppManagerRegistry.APPMANAGER.getInstalledApps(context, false, false, 0);
                List<PromotedApp> trackedApps = AppDatabaseHelper.getHelper(context).getAllPromotedApps(context, 0);
                JSONArray appsArray = new JSONArray();
                for (final InstalledAppEntry appEntry : appEntryList) {
                    String installedDate = BackendDateParser.formatToBackendDate(appEntry.getInstalled());
                    JSONObject appObject = new JSONObject();
                    appObject.put("appId", appEntry.getAppString());
                    appObject.put("installedAt",installedDate);
                    String installer = "";
                    try {
                        // The installer is null for packages with no recorded installer, and an
                        // unknown package throws IllegalArgumentException. Both cases end up as
                        // "".
                        installer = context.getPackageManager().getInstallerPackageName(appEntry.getAppString());
                        if (installer == null)
                            installer = "";
                    } catch (IllegalArgumentException iae) {
                        // unknown package: the installer stays empty
                    }
                    appObject.put("installer", installer);
                    // Only the first tracked entry with a matching app id decides the result,
                    // because every path through it breaks.
                    for (final PromotedApp checkApp : trackedApps) {
                        if (checkApp.getAppId().equals(appEntry.getAppString())) {
                            // Once an app is marked installed, it counts as a partner without
                            // checking the time again.
                            if (checkApp.isInstalled() == 1) {
                                isPartner = true;
                                break;
                            } else {
                                try {
                                    if (checkApp.getParsedCandidateDate() == null) {
                                        break;
                                    }
                                    long candidateTime = checkApp.getParsedCandidateDate().getTime();
                                    // An unknown package throws NameNotFoundException. Only the
                                    // outer handler catches it, so the whole result becomes "".
                                    long installTime = context.getPackageManager().getPackageInfo(checkApp.getAppId(), 0).firstInstallTime;
                                    // Example: a candidate date of 10:00 and a first install at
                                    // 10:45 differ by 2,700,000 ms, which is within the hour. An
                                    // install at 11:30, or one before 10:00, is not credited.
                                    if (checkApp.isInstalled() == 0 && installTime >= candidateTime && installTime - candidateTime <= HOUR) {
                                        checkApp.setInstalled(1);
                                        isPartner = true;
                                        // The flag is persisted, so later queries take the
                                        // installed branch.
                                        AppDatabaseHelper.getHelper(context).updateAppToTrack(context, checkApp);
                                    }
                                } catch (NullPointerException ex) {
                                    //fly, if the app you clicked on and the one you installed (tracking links-partner) are different
                                    AppLogger.error("This exception flies, if the app you clicked on and the one you installed (tracking links-partner) are different",
                                            null,
                                            ex,
                                            context);
                                    break;
                                }
                            }
                        }
                    }
                    appObject.put("isPartnerAppInstall", isPartner);
                    appsArray.put(appObject);
                    // Reset so the next app starts unmarked.
                    isPartner = false;
                }

                if (appsArray.length() == 0) {
                    AppLogger.error ("Could not get installed apps: List is empty", null, null, context);
                } else {
                    json = appsArray.toString();
                }
            } catch (Exception e) {
                AppLogger.error ("Exception: ", null, e, context);
            }
        }
        //appslist
        callback.invoke(json);
    }

    @ReactMethod
    public void startAQT() {
        // Both branches require isUsageAllowed, and the parsed literal makes one of them true. The
        // alarm therefore starts exactly when usage access is allowed.
        if ((DeviceUtils.isUsageAllowed(context) && !Boolean.parseBoolean("true")) ||
                (DeviceUtils.isUsageAllowed(context) && Boolean.parseBoolean("true"))) {
            AlarmManager_SetupReceiver.startAppQuery(context,true);
        }
    }

}
