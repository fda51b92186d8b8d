/*
 * Tests ALNativeDeviceHelper's device facts and stored user data: screen type and size under
 * Robolectric qualifiers, credentials kept in AuthStore and DeviceUtils, random request tokens,
 * play-button tracking records, the advertiser ID, the messaging-token upload and attestation.
 * Replies arrive through the base class's callback queue in call order. Stored values are read
 * back through the static stores to check what the module persisted.
 */
package de.miralor.applike.rsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.util.Base64;

import de.miralor.applike.utils.DeviceUtils;

import java.util.List;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.ActiveAppStore;
import unnamed.AppDatabaseHelper;
import unnamed.AuthStore;
import unnamed.PromotedApp;

public class DeviceHelperTest extends ModuleTestBase {

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void givesPhoneTypeAndScreenSize() throws Exception {
        ALNativeDeviceHelper helper = module(ALNativeDeviceHelper.class);
        helper.getDeviceType(callback);
        helper.getDeviceScreenWidth(callback);
        helper.getDeviceScreenHeight(callback);
        assertEquals("phone", result());
        assertEquals("360.0", result());
        assertEquals("640.0", result());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void givesTabletTypeOnLargeScreens() throws Exception {
        module(ALNativeDeviceHelper.class).getDeviceType(callback);
        assertEquals("tablet", result());
    }

    @Test
    public void storesUserDataAndMakesAuthTokenOnceBothAreSet() throws Exception {
        ALNativeDeviceHelper helper = module(ALNativeDeviceHelper.class);
        helper.setDeviceUUID("uuid-1");
        // With only the UUID set, no token is made, so AuthStore reports an empty string.
        assertEquals("", AuthStore.getAuthToken(context));
        helper.setUserPassword("secret");
        helper.setServiceAllowed();
        helper.getUserPassword(callback);
        assertEquals("secret", result());
        // Once both values are present, the token is the Basic credentials of the UUID and the
        // password.
        assertEquals(Credentials.basic("uuid-1", "secret"), AuthStore.getAuthToken(context));
        assertEquals("uuid-1", DeviceUtils.getDeviceUUID(context));
        assertTrue(DeviceUtils.isServiceAllowed(context));
    }

    @Test
    public void givesRequestTokenOfTheAskedLength() throws Exception {
        module(ALNativeDeviceHelper.class).getRequestToken(21, callback);
        // Exactly 21 lowercase hex digits are expected, so the length is honoured even when it is
        // odd.
        assertTrue(((String) result()).matches("[0-9a-f]{21}"));
    }

    @Test
    public void tracksPlayButtonAppAndDropsLevelZero() throws Exception {
        // The template has %d for the status level. The first call stores the app at level 2. The
        // second call, at level 0, must neither add a second record nor overwrite the level 2
        // values.
        String json = "{\"app_id\":\"com.game\",\"installed_at\":\"\",\"usage_booking_last_at\":\"2026-12-01T10:00:00.000Z\","
                + "\"status\":{\"level\":%d,\"seconds\":30},\"usage_booking_data\":[{\"level\":1,\"seconds\":60},"
                + "{\"level\":2,\"seconds\":120},{\"level\":3,\"seconds\":600}]}";
        module(ALNativeDeviceHelper.class).setAppWantsTobeInstalled("https://track.example", String.format(json, 2));
        module(ALNativeAQTHelper.class).insertAppToTrack(String.format(json, 0));

        List<PromotedApp> apps = AppDatabaseHelper.getHelper(context).getAllPromotedApps(context, 0);
        assertEquals(1, apps.size());
        PromotedApp app = apps.get(0);
        assertEquals("com.game", app.getAppId());
        assertEquals(0, app.isInstalled());
        assertNotNull(app.getParsedCandidateDate());
        // 90 matches the 60 s booked at level 1 plus the 30 s already played at level 2. The
        // current level time is level 2's 120, and the maximum is level 3 with 600.
        assertEquals(90, app.getPlayedSecs());
        assertEquals(120, app.getCurrentLevelTime());
        assertEquals(3, app.getMaxLevel());
        assertEquals(600, app.getMaxLevelTime());
        // The expected value is usage_booking_last_at converted to epoch milliseconds.
        assertEquals(1796119200000L, app.getLastTimeBooked());
    }

    @Test
    public void readsAdvertiserIdOnlyOffTheMainThread() throws Exception {
        ALNativeDeviceHelper helper = module(ALNativeDeviceHelper.class);
        // On the test's main thread, the helper answers with the default ID instead of reading
        // one.
        helper.getAdvertiserId(callback);
        assertEquals(DeviceUtils.DEFAULT_ADVERTISER_ID, result());
        // From a worker thread, a 36-character ID in UUID form is returned and is also stored in
        // ActiveAppStore.
        Thread thread = new Thread(() -> helper.getAdvertiserId(callback));
        thread.start();
        thread.join();
        Object id = result();
        assertTrue(((String) id).matches("[0-9a-f-]{36}"));
        assertEquals(id, ActiveAppStore.getAdvertisingId(context));
    }

    @Test
    public void sendsChangedMessagingTokenOnce() throws Exception {
        // Only one response is queued, because the second update with an unchanged token must not
        // send.
        server.enqueue(new MockResponse());
        ALNativeDeviceHelper helper = module(ALNativeDeviceHelper.class);
        helper.updateFCMifNeeded();
        helper.getFCMID(callback);
        String token = (String) result();
        RecordedRequest request = server.takeRequest();
        assertEquals("/fcm-token", request.getPath());
        assertTrue(request.getBody().readUtf8().contains(token));
        // The token may be stored only after the upload returns, so the test polls for up to 5 s
        // before comparing.
        for (int i = 0; i < 50 && ActiveAppStore.getFcmToken(context) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(token, ActiveAppStore.getFcmToken(context));
        helper.updateFCMifNeeded();
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void storesAttestationResultOrWhyThereIsNone() throws Exception {
        ALNativeDeviceHelper helper = module(ALNativeDeviceHelper.class);
        // Without the Play services package, the stored result is a reason string instead of a
        // token.
        helper.requestSafetyNetCheck("nonce-1");
        helper.getSafetyNetToken(callback);
        assertEquals("play services unavailable", result());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        helper.requestSafetyNetCheck("nonce-1");
        helper.getSafetyNetToken(callback);
        // With the package present, the result is a dot-separated token. Its second part, decoded
        // as URL-safe Base64, must contain the nonce in standard Base64.
        String payload = new String(Base64.decode(((String) result()).split("\\.")[1], Base64.URL_SAFE));
        assertTrue(payload.contains(Base64.encodeToString("nonce-1".getBytes(), Base64.NO_WRAP)));
    }
}
