// Stand-in: the app's static logging facade (package util.log), written from its callers; logs
// through android.util.Log.
package util.log;

import android.util.Log;

public final class Logger {
    private static final String TAG = "FMA";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
