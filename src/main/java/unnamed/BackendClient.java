/*
 * Builds each backend request from the shared base address plus a path, adds the authorization
 * header, and enqueues it on one shared client. Responses arrive on OkHttp worker threads through
 * the caller's callback. getAppJSONForAppID uses the builder's default GET, and the three sends
 * POST a JSON body.
 */
package unnamed;

import android.content.Context;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The backend's client: each request carries the auth token and is enqueued with the given callback.
 */
public class BackendClient {
    /**
     * The backend's base address.
     */
    public static String baseUrl = "https://api.promo-backend.example";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client serves all calls, so connections and threads are pooled.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private static void enqueue(Context context, Request.Builder request, String path, Callback callback) {
        // The header is read on every call, so credentials stored later are picked up. Before both
        // are stored, the value sent is empty.
        client.newCall(request.url(baseUrl + path)
                .addHeader("authorization", AuthStore.getAuthToken(context))
                .build()).enqueue(callback);
    }

    private static void post(Context context, String path, String json, Callback callback) {
        enqueue(context, new Request.Builder().post(RequestBody.create(json, JSON)), path, callback);
    }

    public void getAppJSONForAppID(Context context, String appId, Callback callback) {
        enqueue(context, new Request.Builder(), "/apps/" + appId, callback);
    }

    public void sendUsageHistoryToBackend(Context context, String json, Callback callback) {
        post(context, "/usage-history", json, callback);
    }

    public void sendAppUsage(Context context, String json, Callback callback) {
        post(context, "/app-usage", json, callback);
    }

    public void sendFcmToken(Context context, String token, Callback callback) {
        post(context, "/fcm-token", "{\"fcmRegistrationId\":\"" + token + "\"}", callback);
    }
}
