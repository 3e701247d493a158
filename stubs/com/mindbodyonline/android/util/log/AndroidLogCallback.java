/*
 * Stand-in: the SDK's log callback that writes to the Android log (outside SDK, not available),
 * tagged with the application's package name.
 */
package com.mindbodyonline.android.util.log;

import android.content.Context;
import android.util.Log;

public class AndroidLogCallback implements Logging.Callback {
    private final String tag;

    public AndroidLogCallback(Context context) {
        this.tag = context.getPackageName();
    }

    @Override
    public void log(int priority, String message, Throwable error) {
        Log.println(priority, tag, error == null ? message : message + '\n' + Log.getStackTraceString(error));
    }
}
