package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the advertising-id service, which is not rebuilt: a random id made once per device
 * and kept.
 */
public class AdvertisingIdProvider {
    private final String id;

    private AdvertisingIdProvider(String id) {
        this.id = id;
    }

    public static AdvertisingIdProvider getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdProvider(keptId(context, "advertising-id-stub"));
    }

    public String getId() {
        return id;
    }

    static String keptId(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (!prefs.contains("id")) {
            prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return prefs.getString("id", null);
    }
}
