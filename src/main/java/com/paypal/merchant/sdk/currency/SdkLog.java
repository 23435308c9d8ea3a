/*
 * Static logging front end that writes to the Android log under one tag and forwards records to a
 * RemoteLogger and to a trace service. setupLogging looks at the package name and may turn off
 * both remote logging and tracing; both flags start true, and nothing in the class sets them back.
 * init runs setupLogging and then initializes CalLoggingServiceImpl. The remote logger is created
 * only in setupLogging, so the methods that forward records remotely depend on it having run while
 * remote logging was enabled. Local output appears only when SDKCore.isDebug() is true.
 */
package com.paypal.merchant.sdk.currency;

import android.util.Log;

import com.paypal.merchant.sdk.impl.remote.RemoteLogger;
import com.paypal.merchant.sdk.a.d.thread.CalLoggingServiceImpl;
import com.paypal.merchant.sdk.a.d.thread.CalLogger;
import com.paypal.merchant.sdk.a.d.thread.CalMessage;
import com.paypal.merchant.sdk.core.SDKCore;

public class SdkLog {


    /**
     * Assigned only by setupLogging when remote logging is enabled; otherwise it stays null.
     */
    private static RemoteLogger remoteLogger= null;
    public static final String TAG = "PPHSDK";
    /**
     * Numeric levels sent to RemoteLogger; toLevelCode maps Error, Warning, Debug, Info and
     * Verbose to 2, 3, 4, 5 and 6.
     */
    final private static int LEVEL_ERROR = 2;
    final private static int LEVEL_WARN = 3;
    final private static int LEVEL_DEBUG = 4;
    final private static int LEVEL_INFO = 5;
    final private static int LEVEL_VERBOSE = 6;
    private static boolean traceEnabled = true;
    private static boolean remoteLoggingEnabled = true;


    public enum LogLevel
    {
        /**
         * These numbers, 0 to 4, are separate from the LEVEL_ constants and are what fromLevel
         * searches.
         */
        Error(0), Warning(1), Debug(2), Info(3), Verbose(4);

        public static LogLevel[] all()
        {
            return values().clone();
        }

        public static LogLevel fromName(String name)
        {
            // Matching is exact and case-sensitive, so "Error" is found but "ERROR" throws
            // IllegalArgumentException.
            return valueOf(LogLevel.class, name);
        }

        private int level;

        LogLevel(int level)
        {
            this.level = level;
        }

        public int getLevel() { return level; }


        /**
         * Linear search over the constants; 2 gives Debug, and 5 throws.
         */
        public static LogLevel fromLevel(int code) {

            for (LogLevel v : all())
            {
                if (code == v.level)
                {
                    return v;
                }
            }

            throw new IllegalArgumentException("No value with the string " + code + " found.");
        }
    }


    public static void init(android.content.Context context) {
        setupLogging(context);
        CalLoggingServiceImpl.getInstance().initialize(context);
    }

    public static void setupLogging(android.content.Context context) {
        final String packageName = context.getPackageName();
        Log.d(TAG, "PackageName: " + packageName);
        // Both substrings must appear somewhere in the package name, case-sensitively; if they do,
        // remote logging and tracing stay off for the rest of the process.
        if (packageName.contains("paypal") && packageName.contains("test")) {
            Log.d(TAG, "NOT doing remote logging since looks like it might be a acmepay test app or JUnit run");
            remoteLoggingEnabled = false;
            traceEnabled = false;
        }

        if (remoteLoggingEnabled) {
            Log.d(TAG, "Using NSLogger");
        } else {
            Log.d(TAG, "NOT Using NSLogger");
        }

        // The only place remoteLogger is assigned; it connects and sends one startup line.
        if (remoteLoggingEnabled) {
            remoteLogger = new RemoteLogger(context);
            remoteLogger.connect("log-collector.example", 443, true);
            remoteLogger.log("ViewerActivity startup");
        }

    }

    /**
     * info and warning forward only to the remote logger and never write to the Android log.
     */
    public static void info(String message) {
        if (!remoteLoggingEnabled) { return; }

        if (remoteLogger != null) {
            remoteLogger.info(message);
        }
    }

    public static void warning(String message) {
        if (!remoteLoggingEnabled) { return; }

        if (remoteLogger != null) {
            remoteLogger.warning(message);
        }
    }

    /**
     * Local output depends only on the debug flag and remote output only on remoteLoggingEnabled,
     * so either can happen without the other.
     */
    public static void error(String tag, String message) {
        if (SDKCore.isDebug()) { Log.e(TAG, tag + "-" + message); };
        if (remoteLoggingEnabled) { remoteLogger.logMessage(tag, LEVEL_ERROR, message);}
    }

    public static void exception(String tag, String message,Throwable t) {
        // The throwable's message is appended directly to the message, with no separator.
        if (SDKCore.isDebug()) { Log.e(TAG, tag + "-" + message + t.getMessage());};
        if (remoteLoggingEnabled) { remoteLogger.logMessage(tag, LEVEL_ERROR, message + t.getMessage());}
    }

    public static void debug(final String tag, final String message) {
        if (SDKCore.isDebug()) { Log.d(TAG, tag + "-" + message); };
        if (remoteLoggingEnabled) { remoteLogger.logMessage(tag, LEVEL_DEBUG, message);}
    }


    /**
     * The Local variants write only to the Android log; their remote-flag branches are empty.
     */
    public static void debugLocal(final String tag, final String message)
    {
        if (SDKCore.isDebug()) { Log.d(TAG, tag + "-" + message); };
        if (remoteLoggingEnabled) { }
    }

    public static void warnLocal(final String tag, final String message)
    {
        if (SDKCore.isDebug()) { Log.w(TAG, tag + "-" + message);}
        if (remoteLoggingEnabled) { }
    }

    public static void verboseLocal(final String tag, final String message)
    {
        if (SDKCore.isDebug()) { Log.v(TAG, tag + "-" + message); }
        if (remoteLoggingEnabled) { }
    }

    /**
     * With tracing on, a trace entry is queued under functionName + ".TRACE" with TRACE level,
     * SUCCESS status and the duration, without the message or level. With remote logging on, a
     * detailed record is sent with the level converted by toLevelCode and the literal "tag" as its
     * fourth argument.
     */
    public static void logRemote(LogLevel level, final String tag, final int typeId, final String message, final String functionName, final long durationMS,final String encryptedMessage) {
        if (traceEnabled) {
            CalLoggingServiceImpl.getInstance().addMessage(new CalMessage.LogRequestBuilder()
                    .withActionId(functionName + ".TRACE")
                    .withLevel(CalLogger.LogLevel.TRACE)
                    .withStatus(CalLogger.ResultStatus.SUCCESS)
                    .withDuration(durationMS)
                    .build()
            );
        }
        if (remoteLoggingEnabled) {
            remoteLogger.logDetailed(tag, typeId, message, "tag", SdkLog.toLevelCode(level), encryptedMessage);
        }

    }

    /**
     * Verbose has no case of its own, so it falls through to the default and maps to INFO.
     */
    public static CalLogger.LogLevel toSeverity(SdkLog.LogLevel level)
    {
        switch(level){
            case Error:
                return CalLogger.LogLevel.ERROR;
            case Warning:
                return CalLogger.LogLevel.WARN;
            case Debug:
                return CalLogger.LogLevel.DEBUG;
            case Info:
                return CalLogger.LogLevel.INFO;
            default:
                return CalLogger.LogLevel.INFO;
        }
    }

    /**
     * Verbose reaches the default branch and maps to LEVEL_VERBOSE (6).
     */
    public static int toLevelCode(SdkLog.LogLevel level) {
        switch (level) {
            case Error:
                return SdkLog.LEVEL_ERROR;
            case Warning:
                return SdkLog.LEVEL_WARN;
            case Debug:
                return SdkLog.LEVEL_DEBUG;
            case Info:
                return SdkLog.LEVEL_INFO;
            default:
                return SdkLog.LEVEL_VERBOSE;
        }
    }


}
