/*
 * Reads the current messaging token and sends it only when it differs from the token the caller
 * last sent. The token is stored locally only after a successful response. HTTP errors and network
 * failures are just logged, so the stored value keeps the last accepted token.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The device's cloud-messaging token, sent to the backend when it changed.
 */
public class FcmTokenManager {
    public static String getFCMToken(Context context) {
        return MessagingTokenProvider.getToken(context);
    }

    public static void updateFCMToken(final Context context, String lastSentToken) {
        final String token = getFCMToken(context);
        // An equal token means the backend already has it, so no request is made.
        if (token.equals(lastSentToken)) {
            return;
        }
        new BackendClient().sendFcmToken(context, token, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    ActiveAppStore.setFcmToken(context, token);
                } else {
                    AppLogger.error("Could not send the messaging token", "HTTP " + response.code(), null, context);
                }
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.error("Could not send the messaging token", null, e, context);
            }
        });
    }
}
