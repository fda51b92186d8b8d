/*
 * Writes every entry under one tag, at error or info level, as the message alone or as "message:
 * detail" when a detail is given.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The app's logger: writes to Android's log. The context may be null.
 */
public class AppLogger {
    private static final String TAG = "AppLike";

    public static void error(String message, String detail, Throwable tr, Context context) {
        // A null throwable logs only the text. Otherwise, its stack trace follows the text.
        Log.e(TAG, detail == null ? message : message + ": " + detail, tr);
    }

    public static void cinfo(String message, Context context) {
        cinfo(message, null, context);
    }

    public static void cinfo(String message, String detail, Context context) {
        Log.i(TAG, detail == null ? message : message + ": " + detail);
    }
}
