/*
 * Runs on whatever thread executes it and calls the callback on that same thread after the read
 * returns. Callback code that touches UI must switch threads itself.
 */
package unnamed;

import android.content.Context;

import de.miralor.applike.utils.DeviceUtils;

/**
 * Reads the advertising id off the main thread, which stores a changed id, then reports back.
 */
public class AdvertisingIdFetcher implements Runnable {
    private final Context context;
    private final AdvertisingIdCallback callback;

    public AdvertisingIdFetcher(Context context, AdvertisingIdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        DeviceUtils.readAdvertiserId(context);
        // If the read throws, this line is skipped and finished is never called.
        callback.finished();
    }
}
