package unnamed;

import android.content.Context;

/**
 * Stand-in for the cloud-messaging token service, which is not rebuilt: a random token made once
 * per install and kept.
 */
public class MessagingTokenProvider {
    public static String getToken(Context context) {
        return AdvertisingIdProvider.keptId(context, "messaging-token-stub");
    }
}
