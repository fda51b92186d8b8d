/*
 * Tests the device registration JSON built by ALNativeCreateDevice in two cases. With no store
 * installed, the campaign fields fall back to an empty referrer and a zero click time. With a
 * shadow store package and a bound install referrer service, the service's answers must appear in
 * the campaign object. In the second case the module is built after the service is registered, and
 * the main looper is idled before the JSON is requested, so the referrer lookup is over by the
 * time the JSON is built.
 */
package de.miralor.applike.rsmodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONObject;
import org.junit.Test;

public class CreateDeviceTest extends ModuleTestBase {

    @Test
    public void buildsDeviceJsonWithReferrerDefaultsWithoutPlayStore() throws Exception {
        // This is the module from the package, built before any store exists, so it must give the
        // defaults.
        module(ALNativeCreateDevice.class).getCreateDeviceJson("af-1", "challenge-1", callback);
        JSONObject json = new JSONObject((String) result());
        JSONObject device = json.getJSONObject("user").getJSONObject("device");
        // Both tokens passed in are echoed into user.device unchanged.
        assertEquals("af-1", device.getString("registerToken"));
        assertEquals("challenge-1", device.getString("registerTokenChallenge"));
        assertEquals("phone", device.getString("type"));
        assertEquals("YOUR_CLIENT_ID", json.getJSONObject("user").getString("clientId"));
        // With no referrer, the campaign still carries both keys, holding an empty string and 0,
        // rather than leaving them out.
        assertEquals("", json.getJSONObject("campaign").getString("referrer"));
        assertEquals(0, json.getJSONObject("campaign").getLong("referrer_click_timestamp"));
    }

    @Test
    public void carriesReferrerFromThePlayStore() throws Exception {
        // The Play Store's part: its package, and the referrer service that it binds.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        // The same action and component are registered both as a resolvable service and as the
        // target of bindService, so a lookup of this intent reaches the stub below.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(
                new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "com.android.vending";
        resolve.serviceInfo.name = bind.getComponent().getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolve);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=friend");
                        details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                        details.putLong("install_begin_timestamp_seconds", 1700000100L);
                        return details;
                    }
                });

        // A fresh module is built here, after the service exists, and the looper is idled so the
        // bind and its reply are delivered before the JSON is requested.
        ALNativeCreateDevice createDevice = new ALNativeCreateDevice(context);
        shadowOf(Looper.getMainLooper()).idle();
        createDevice.getCreateDeviceJson("af-1", "challenge-1", callback);
        JSONObject campaign = new JSONObject((String) result()).getJSONObject("campaign");
        assertEquals("utm_source=friend", campaign.getString("referrer"));
        // The seconds values come through unchanged, with no conversion to milliseconds.
        assertEquals(1700000000L, campaign.getLong("referrer_click_timestamp"));
        assertEquals(1700000100L, campaign.getLong("referrer_install_begin_timestamp"));
    }
}
