package de.miralor.applike.rsmodule;

import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.miralor.applike.utils.DeviceUtils;

import unnamed.ActiveAppStore;
import unnamed.AppLogger;
import unnamed.AuthStore;
import unnamed.FcmTokenManager;
import unnamed.NetworkChecker;

/**
 * React Native module that exposes device data and stored credentials to JS. Each callback is
 * invoked once per call.
 */
public class ALNativeDeviceHelper extends ReactContextBaseJavaModule {

    @Override
    public String getName() {
        return "ALNativeDeviceHelper";
    }

    public ReactApplicationContext context;

    public ALNativeDeviceHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @ReactMethod
    public void getDeviceLocale(Callback callback) {
        String deviceLocale = DeviceUtils.getDeviceLocale(context);
        callback.invoke(deviceLocale);
    }

    @ReactMethod
    public void  setDeviceUUID(String uuid) {
        DeviceUtils.setDeviceUUID(context, uuid);
    }

    @ReactMethod
   public void  setServiceAllowed() {
        AppLogger.cinfo("User allowed service", context);
        DeviceUtils.setServiceAllowed(context);
    }

    @ReactMethod
    public void  setAppWantsTobeInstalled(String trackingLink, String appJson) {
        DeviceUtils.insertGameToTrack(context, appJson, true);
    }

    @ReactMethod
    public void getDeviceScreenHeight(Callback callback) {
        // The value is a double, so the callback gets "1920.0" for 1920 pixels and "0.0" on
        // failure.
        double height = 0;
        try {
            height = DeviceUtils.getDisplaySize(context).y;
        } catch (Exception e) {
            AppLogger.error("Could not get screen height", null, e, context);
        }
        callback.invoke(String.valueOf(height));
    }

    @ReactMethod
    public void getDeviceScreenWidth(Callback callback) {
        double width= 0;
        try {
            width = DeviceUtils.getDisplaySize(context).x;
        } catch (Exception e) {
            AppLogger.error("Could not get screen width", null, e, context);
        }
        callback.invoke(String.valueOf(width));
    }

    @ReactMethod
    public void  setUserPassword(String userPassword) {
        AuthStore.setUserPassword(context, userPassword);
    }

    @ReactMethod
    public void getRequestToken(int length, Callback callback) {
        String token = DeviceUtils.getRequestToken(length);
        callback.invoke(token);
    }

    @ReactMethod
    public void requestSafetyNetCheck(String nonce) {
        try {
            // getCurrentActivity returns null when no activity is attached. The resulting failure
            // is only logged.
            DeviceUtils.requestSafetyNetCheck(context.getCurrentActivity(), nonce.getBytes());
        } catch (Exception e) {
            AppLogger.error("Could not request SafetyNet check", null, e, null);
        }
    }

    @ReactMethod
    public void getSafetyNetToken(Callback callback) {
        String token = ActiveAppStore.getJwsResult(context, "empty result");
        callback.invoke(token);
    }

    @ReactMethod
    public void getUserPassword(Callback callback) {
        String userPassword = AuthStore.getUserPassword(context);
        callback.invoke(userPassword);
    }

    @ReactMethod
    public void hasInternetConnection(Callback callback) {
        boolean hasNetworkConnection = NetworkChecker.hasNetworkConnection(context);
        callback.invoke(hasNetworkConnection);
    }

    @ReactMethod
    public void getAppId(Callback callback) {
        callback.invoke(DeviceUtils.getCleanAppId());
    }

    @ReactMethod
    public void getAdvertiserId(Callback callback) {
        callback.invoke(DeviceUtils.readAdvertiserId(context));
    }

    @ReactMethod
    public void getAndroidId(Callback callback) {
        callback.invoke(DeviceUtils.getAndroidId(context));
    }

    @ReactMethod
    public void getDeviceType(Callback callback) {
        callback.invoke(DeviceUtils.getDeviceType(context));
    }

    @ReactMethod
    public void getFCMID(Callback callback) {
        String token = FcmTokenManager.getFCMToken(this.context);
        callback.invoke(token);
    }

    @ReactMethod
    public void updateFCMifNeeded() {
        DeviceUtils.updateFCMIDIfNeeded(this.context);
    }

    @ReactMethod
    public void getOsVersion(Callback callback) {
        // On Android this property is the kernel version, not the Android release.
        String os_version = System.getProperty("os.version");
        callback.invoke(os_version);
    }

    @ReactMethod
    public void getOsApiLevel(Callback callback) {
        int os_api_level = Build.VERSION.SDK_INT;
        // The API level is passed as a string, for example "29".
        callback.invoke(String.valueOf(os_api_level));
    }

    @ReactMethod
    public void getDeviceName(Callback callback) {
        // Build.DEVICE is the device code name. Build.MODEL below is the end-user model name.
        String deviceName = Build.DEVICE;
        callback.invoke(deviceName);
    }

    @ReactMethod
    public void getModelName(Callback callback) {
        String modelName = Build.MODEL;
        callback.invoke(modelName);
    }

    @ReactMethod
    public void getProductName(Callback callback) {
        String productName = Build.PRODUCT;
        callback.invoke(productName);
    }
    

}
