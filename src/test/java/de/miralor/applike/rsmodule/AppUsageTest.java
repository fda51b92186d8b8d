/*
 * Tests which tracked apps the usage modules credit and what usage they send to the backend. Each
 * test records play-button tracking through ALNativeDeviceHelper.setAppWantsTobeInstalled and
 * installs shadow packages whose usage stats Robolectric reports. It then drives ALNativeAppQuery
 * or ALNativeAQTHelper, reading replies from the base class's result queue and requests from its
 * mock server. The tests sign in and grant usage access before any send, because the sends are
 * expected to carry Basic credentials made from the device UUID and password.
 */
package de.miralor.applike.rsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import unnamed.AppDatabaseHelper;

public class AppUsageTest extends ModuleTestBase {
    /**
     * Fixed once per test instance, so the install times and usage windows within one test share
     * one reference point.
     */
    private final long now = System.currentTimeMillis();

    /** Installs an app first installed at the given time, with 90 s of use ending now. */
    private void install(String packageName, long firstInstallTime) {
        // Registers both the package entry and its usage stats: firstInstallTime feeds the
        // install-window check, and the 100 s window with 90 s in the foreground is why
        // sendsUsageHistoryOnce expects secondsCum of 90.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 100000).setLastTimeStamp(now)
                .setLastTimeUsed(now).setTotalTimeInForeground(90000).build());
    }

    /** What the play button does for the app. */
    private void track(String packageName) {
        // The second argument is the app JSON the play button passes: status at level 1 with no
        // seconds played, and one booking step of 60 s at level 1. Only app_id varies between
        // apps.
        module(ALNativeDeviceHelper.class).setAppWantsTobeInstalled("https://track.example", "{\"app_id\":\"" + packageName
                + "\",\"installed_at\":\"\",\"usage_booking_last_at\":\"\",\"status\":{\"level\":1,\"seconds\":0},"
                + "\"usage_booking_data\":[{\"level\":1,\"seconds\":60}]}");
    }

    private void signInAndAllowUsage() {
        module(ALNativeDeviceHelper.class).setDeviceUUID("uuid-1");
        module(ALNativeDeviceHelper.class).setUserPassword("secret");
        // Grants usage access so the modules may read the shadow's usage stats.
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
    }

    @Test
    public void creditsOnlyInstallsWithinTheHourOfThePlayButton() throws Exception {
        // All three apps are tracked now, then installed 30 min after, 2 h after and 2 h before
        // the play button, so only com.partner falls inside the one-hour window.
        track("com.partner");
        track("com.late");
        track("com.earlier");
        install("com.partner", now + 30 * 60 * 1000);
        install("com.late", now + 2 * 60 * 60 * 1000);
        install("com.earlier", now - 2 * 60 * 60 * 1000);
        ALNativeAppQuery query = module(ALNativeAppQuery.class);
        // With false, no reply may reach the callback, so the queue must stay empty.
        query.getInstalledAppsJson(false, callback);
        assertTrue(results.isEmpty());

        query.getInstalledAppsJson(true, callback);
        JSONArray apps = new JSONArray((String) result());
        assertEquals(3, apps.length());
        // Every installed tracked app is listed, but isPartnerAppInstall is true only for
        // com.partner.
        for (int i = 0; i < apps.length(); i++) {
            JSONObject entry = apps.getJSONObject(i);
            assertEquals(entry.getString("appId").equals("com.partner"), entry.getBoolean("isPartnerAppInstall"));
        }
        // The test expects getAllPromotedApps to return the apps in tracking order. Index 0 is
        // com.partner, stored as installed with 1, while the late and the earlier installs stay at
        // 0.
        assertEquals(1, AppDatabaseHelper.getHelper(context).getAllPromotedApps(context, 0).get(0).isInstalled());
        assertEquals(0, AppDatabaseHelper.getHelper(context).getAllPromotedApps(context, 0).get(1).isInstalled());
        assertEquals(0, AppDatabaseHelper.getHelper(context).getAllPromotedApps(context, 0).get(2).isInstalled());
    }

    @Test
    public void sendsUsageHistoryOnce() throws Exception {
        signInAndAllowUsage();
        install("com.game", now);
        // One empty 200 response is enough, because the second send below must not reach the
        // server at all.
        server.enqueue(new MockResponse());
        ALNativeAQTHelper helper = module(ALNativeAQTHelper.class);
        helper.sendUsageHistory(promise());
        assertEquals(true, result());
        RecordedRequest request = server.takeRequest();
        assertEquals("/usage-history", request.getPath());
        // The request carries HTTP Basic credentials built from the UUID and password set in
        // signInAndAllowUsage.
        assertEquals(Credentials.basic("uuid-1", "secret"), request.getHeader("authorization"));
        JSONObject record = new JSONArray(request.getBody().readUtf8()).getJSONObject(0);
        assertEquals("com.game", record.getString("appId"));
        // 90 is the install helper's 90000 ms of foreground time, expressed in whole seconds.
        assertEquals(90, record.getInt("secondsCum"));

        helper.sendUsageHistory(promise());
        assertEquals(true, result());
        // Still one request: the second call resolves true without posting again, because the
        // history has already been sent.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void resolvesFalseWhenBackendRefusesHistory() throws Exception {
        signInAndAllowUsage();
        install("com.game", now);
        // A 500 reply makes the promise resolve false; a rejection would have put "rejected" in
        // the queue instead.
        server.enqueue(new MockResponse().setResponseCode(500));
        module(ALNativeAQTHelper.class).sendUsageHistory(promise());
        assertEquals(false, result());
    }

    @Test
    public void sendsTrackedAppUsageNowAndFromTheAlarm() throws Exception {
        signInAndAllowUsage();
        track("com.partner");
        install("com.partner", now);
        install("com.other", now);
        // Two responses are queued: one for the direct send and one for the send that the alarm
        // triggers.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // Nothing reports when sendAppUsage has finished, so the test waits up to 5 s for its
        // request.
        module(ALNativeAQTHelper.class).sendAppUsage();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/app-usage", request.getPath());
        JSONArray usage = new JSONArray(request.getBody().readUtf8());
        // com.other is installed and used but never tracked, so only com.partner is reported.
        assertEquals(1, usage.length());
        assertEquals("com.partner", usage.getJSONObject(0).getString("appId"));

        // startAQT must leave a repeating 15-minute alarm. Firing its PendingIntent and idling the
        // main looper must produce a second /app-usage request.
        module(ALNativeAppQuery.class).startAQT();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/app-usage", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }
}
