/*
 * A single-instance enum that lists installed packages and, on each alarm, turns tracked
 * partner-app usage into JSON for the backend. sendPartnerAppUsage joins the database's tracked
 * app ids with AppUsageTracker's records; that class in turn calls getInstalledApps here. Only
 * apps found in both sources are reported. It returns before any work when usage access is not
 * allowed or no credentials are stored.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import de.miralor.applike.utils.DeviceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app manager: installed apps, and the usage of tracked partner apps sent to the backend.
 */
public enum AppManagerRegistry {
    APPMANAGER;

    public List<InstalledAppEntry> getInstalledApps(Context context, boolean includeSystemApps, boolean includeOwnApp, int flags) {
        List<InstalledAppEntry> apps = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(flags)) {
            // A package without applicationInfo counts as non-system.
            boolean system = info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // With includeSystemApps false, a package flagged FLAG_SYSTEM is skipped. With
            // includeOwnApp false, this app's own package is skipped as well.
            if ((system && !includeSystemApps) || (!includeOwnApp && info.packageName.equals(context.getPackageName()))) {
                continue;
            }
            apps.add(new InstalledAppEntry(info.packageName, new Date(info.firstInstallTime)));
        }
        return apps;
    }

    public void sendPartnerAppUsage(final Context context) {
        // An empty auth token means the uuid or the password is not stored yet.
        if (!DeviceUtils.isUsageAllowed(context) || AuthStore.getAuthToken(context).isEmpty()) {
            return;
        }
        try {
            Set<String> tracked = new HashSet<>();
            for (PromotedApp app : AppDatabaseHelper.getHelper(context).getAllPromotedApps(context, 0)) {
                tracked.add(app.getAppId());
            }
            JSONArray appsArray = new JSONArray();
            for (AppUsageRecord record : AppUsageTracker.getInstalledAppsUsageHistory(context)) {
                if (tracked.contains(record.getAppString())) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("appId", record.getAppString());
                    jsonObject.put("lastStop", BackendDateParser.formatToBackendDate(new Date(record.getStop())));
                    // Milliseconds become whole seconds by integer division: 125999 ms gives 125.
                    jsonObject.put("secondsCum", record.getDiffCum() / 1000);
                    appsArray.put(jsonObject);
                }
            }
            // Sent even when no tracked app has usage, with [] as the body. The call is
            // asynchronous, so this method returns before any response arrives.
            new BackendClient().sendAppUsage(context, appsArray.toString(), new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    AppLogger.cinfo("Partner app usage sent", "HTTP " + response.code(), context);
                    response.close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    AppLogger.error("Could not send partner app usage", null, e, context);
                }
            });
        } catch (JSONException e) {
            AppLogger.error("Could not build partner app usage", null, e, context);
        }
    }
}
