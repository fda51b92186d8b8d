package de.miralor.applike.rsmodule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.miralor.applike.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import unnamed.AppLogger;

/**
 * React Native module that builds the device creation JSON, including install referrer data.
 */
public class ALNativeCreateDevice extends ReactContextBaseJavaModule implements InstallReferrerStateListener {

    @Override
    public String getName() {
        return "ALNativeCreateDevice";
    }

    public InstallReferrerClient installReferrerClient;
    public ReactApplicationContext context;
    /**
     * These keep their defaults ("" and 0) until a successful referrer response arrives. A JSON
     * built before that carries the defaults.
     */
    public String referrerHash = "";
    public long referrerClickTimestamp = 0;
    public long referrerInstallBeginTimestamp = 0;

    public ALNativeCreateDevice(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;

        try {
            installReferrerClient = InstallReferrerClient.newBuilder(context).build();
            AppLogger.cinfo("Start connection to referrer api", context);
            // The connection is asynchronous. The result arrives in
            // onInstallReferrerSetupFinished.
            installReferrerClient.startConnection(this);
        } catch (Exception e) {
            AppLogger.error("Error during setup of install referrer client", null, e, context);
        }
    }

    @ReactMethod
    public void getCreateDeviceJson(String afId, String registerTokenChallenge, Callback callback) {
        // The callback always runs, with "" if building the JSON failed.
        String json = getCreateDeviceJSON(afId, registerTokenChallenge);
        callback.invoke(json);
    }

    /**
     * Returns the necessary information for device creation as JSON string
     *
     * @return device creation JSON
     */
    private String getCreateDeviceJSON(String afId, String registerTokenChallenge) {
        try {
            JSONObject deviceParams = DeviceUtils.getDeviceParams(context);
            JSONObject campaignParams = getCampaignParams();
            JSONObject user = new JSONObject();
            // Shape:
            // {"user":{"device":{...,"registerTokenChallenge","registerToken"},"clientId"},"campaign":{...}}.
            user.put("device", deviceParams);
            user.getJSONObject("device").put("registerTokenChallenge", registerTokenChallenge);
            // afId is sent under the key registerToken.
            user.getJSONObject("device").put("registerToken", afId);
            // Any ".debug" in the client id is removed before it is sent.
            user.put("clientId", "YOUR_CLIENT_ID".replace(".debug", ""));
            JSONObject userform = new JSONObject();
            userform.put("user", user);
            userform.put("campaign", campaignParams);
            return userform.toString();
        } catch (Exception e) {
            AppLogger.error("Could not get create device JSON", null, e, context);
        }
        return "";
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            AppLogger.cinfo("Finish connection to referrer api", context);
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    // Connection established and install referrer information retrieved
                    ReferrerDetails response = installReferrerClient.getInstallReferrer();
                    AppLogger.cinfo("NewReferrer: " + " " + response.getInstallReferrer() + " " + response.getReferrerClickTimestampSeconds(), context);
                    referrerHash = response.getInstallReferrer();
                    // Both referrer timestamps are in seconds, not milliseconds.
                    referrerClickTimestamp = response.getReferrerClickTimestampSeconds();
                    referrerInstallBeginTimestamp = response.getInstallBeginTimestampSeconds();
                    break;
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    // API not available on the current Play Store app
                    AppLogger.cinfo("Referrer API is not supported", context);
                    break;
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    // Connection couldn't be established
                    AppLogger.cinfo("Referrer API is not available", context);
                    break;
            }
        } catch (Exception e) {
            AppLogger.error("Could not get install referrer", null, e, context);
        } finally {
            // Every outcome ends the connection.
            installReferrerClient.endConnection();
        }
    }

    private JSONObject getCampaignParams() throws JSONException {
        JSONObject campaign = new JSONObject();
        campaign.put("referrer", referrerHash);
        campaign.put("referrer_click_timestamp", referrerClickTimestamp);
        campaign.put("referrer_install_begin_timestamp", referrerInstallBeginTimestamp);
        return campaign;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        AppLogger.cinfo("Connection disconnected to referrer api", context);
    }
}
