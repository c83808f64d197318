package logging;

import android.util.Log;

/**
 * The project's logger: hands each message to android.util.Log.
 */
public final class AppLog {
    private AppLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
