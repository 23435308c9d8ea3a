/*
 * Stand-in for the remote log-viewer client that SdkLog sends its messages to: it connects to no
 * viewer and writes every message to Logcat instead.
 */
package com.paypal.merchant.sdk.impl.remote;

import android.content.Context;
import android.util.Log;

public class RemoteLogger {

    private static final String TAG = "RemoteLogger";

    public RemoteLogger(Context context) {
    }

    public void connect(String host, int port, boolean secure) {
        Log.i(TAG, "log viewer " + host + ":" + port + " stands in as Logcat");
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void warning(String message) {
        Log.w(TAG, message);
    }

    /** level: 2 error, 3 warning, 4 debug, 5 info, 6 verbose (SdkLog's codes). */
    public void logMessage(String tag, int level, String message) {
        Log.println(priority(level), tag, message);
    }

    public void logDetailed(String tag, int typeId, String message, String domain, int level, String detail) {
        Log.println(priority(level), tag, message + " " + detail);
    }

    private static int priority(int level) {
        switch (level) {
            case 2: return Log.ERROR;
            case 3: return Log.WARN;
            case 4: return Log.DEBUG;
            case 5: return Log.INFO;
            default: return Log.VERBOSE;
        }
    }
}
