package com.paypal.merchant.sdk.a.d.thread;

import android.content.Context;

import com.paypal.merchant.sdk.service.ResponseCallback;
import com.paypal.merchant.sdk.service.ResponseHolder;
import com.paypal.merchant.sdk.service.ServiceRequest;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.Header;

/**
 * Defines the interface for the Common Analytics Logger.
 */
public interface CalLogger {

    /**
     * Tag for CalLogger.
     */
    public static final String logTag = "CalLoggingService";

    /**
     * Default setting to enable or disable logging globally.
     */
    public static final boolean loggingEnabled = true;

    /**
     * Default category
     */
    public static final String category = "BIZ";

    /**
     * The default log level for messages.
     */
    public static final CalLogger.LogLevel defaultLevel = CalLogger.LogLevel.INFO;

    /**
     * Format for timestamps
     */
    public static final Format timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");

    /**
     * CAL Log Levels
     *
     */
    public enum LogLevel {
        // @formatter:off
        DEBUG(0), 
        /**
         * TRACE is 1, above DEBUG at 0, so any filter on getLevel() ranks TRACE above DEBUG. Each
         * number must stay unique for fromLevel to map it back.
         */
        TRACE(1), 
        INFO(2), 
        WARN(3), 
        ERROR(4);
        // @formatter:on

        /**
         * The level of the LogLevel
         */
        private int level;

        /**
         * Returns an array of all log levels.
         *
         * @return the LogLevels
         */
        public static LogLevel[] getAll() {
            // Callers get their own copy, so changing it cannot affect the enum's constants.
            return values().clone();
        }

        /**
         * Parses a LogLevel String and returns the corresponding LogLevel.
         *
         * @param levelAsString
         *            the string to parse.
         *
         * @throws IllegalArgumentException
         *             if the string does not match any enum type.
         */
        public static LogLevel parse(String levelAsString) {
            // Matches the constant name exactly, as in "INFO". "info" or "2" throws
            // IllegalArgumentException, and null throws NullPointerException.
            return Enum.valueOf(LogLevel.class, levelAsString);
        }

        private LogLevel(int level) {
            this.level = level;
        }

        /**
         * Returns the level of this LogLevel.
         *
         * @return the level.
         */
        public int getLevel() {
            // Numbers rise from DEBUG at 0 to ERROR at 4. Compare levels by this number, not by
            // name.
            return level;
        }

        /**
         * Returns an LogLevel for the given level of the LogLevel.
         *
         * @param level
         *            the level of the LogLevel.
         *
         * @return the matching LogLevel.
         *
         * @throws IllegalArgumentException
         *             if the level does not match any LogLevels.
         */
        public static LogLevel fromLevel(int level) {
            // Linear search over five values. fromLevel(3) returns WARN, while fromLevel(5) or
            // fromLevel(-1) throws.
            for (LogLevel value : getAll()) {
                if (level == value.level) {
                    return value;
                }
            }
            throw new IllegalArgumentException("No value with the string " + level + " found.");
        }
    }

    /**
     * CAL Result Statuses
     *
     */
    public enum ResultStatus {
        // @formatter:off
        SUCCESS("0"), 
        /**
         * Codes are strings, not numbers: SUCCESS is "0" and FAIL is "-1".
         */
        FAIL("-1");
        // @formatter:on

        /**
         * The code of the ResultStatus
         */
        private String code;

        /**
         * Returns an array of all the {@code ResultStatus} values.
         *
         * @return an array of all the {@code ResultStatus} values.
         */
        public static ResultStatus[] getAll() {
            // Same copy rule as LogLevel.getAll.
            return values().clone();
        }

        /**
         * Parses a ResultStatus String and returns the corresponding ResultStatus.
         *
         * @param codeAsString
         *            the string to parse.
         *
         * @throws IllegalArgumentException
         *             if the string does not match any ResultStatus.
         */
        public static ResultStatus parse(String codeAsString) {
            // Parses the constant name, such as "SUCCESS", not the code. "0" throws here, while
            // fromCode("0") returns SUCCESS.
            return Enum.valueOf(ResultStatus.class, codeAsString);
        }

        private ResultStatus(String code) {
            this.code = code;
        }

        /**
         * Returns the code of this ResultStatus.
         *
         * @return the code.
         */
        public String getCode() {
            return code;
        }

        /**
         * Returns an ResultStatus for the given code of the ResultStatus.
         *
         * @param code
         *            the code of the ResultStatus.
         *
         * @return the matching ResultStatus.
         *
         * @throws IllegalArgumentException
         *             if the code does not match any ResultStatus.
         */
        public static ResultStatus fromCode(String code) {
            // A null code skips the loop and ends in IllegalArgumentException rather than a
            // NullPointerException.
            if (code != null) {
                for (ResultStatus value : getAll()) {
                    // Ignoring case changes nothing for these digit codes. fromCode("-1") returns
                    // FAIL, and "1" throws.
                    if (code.equalsIgnoreCase(value.code)) {
                        return value;
                    }
                }
            }
            throw new IllegalArgumentException("No value with the string " + code + " found.");
        }
    };

    /**
     * Initializes the logger.
     *
     * @param context
     *            the context
     */
    void initialize(Context context);

    /**
     * Attaches the logger to the given context.
     *
     * @param context
     *            the context
     */
    void attach(Context context);

    /**
     * Sets the runtime settings for the logger.
     *
     * @param config
     *            the CalConfig for the CAL settings
     */
    void setConfig(CalConfig config);

    /**
     * Sets the minimum number of messages to batch up prior to sending.
     *
     * @param minimumBatchSize
     *            the minimum number of messages
     */
    void setMinimumBatchSize(int minimumBatchSize);

    /**
     * Sets the session id for requests
     *
     * @param sessionId
     *            the session id
     */
    void setSessionId(String sessionId);

    /**
     * Sets the application version
     *
     * @param appVersion
     *            the application version
     */
    void setAppVersion(String appVersion);

    /**
     * Retrieves the session id
     *
     * @return the session id
     */
    String getSessionId();

    /**
     * Logs client device info.
     */
    void logClientInfo();

    /**
     * Logs failure.
     *
     * @param logType
     *            the log type.
     * @param level
     *            the log level.
     * @param causeOfFailure
     *            the cause of the failure.
     * @param throwable
     *            the throwable.
     */
    void logFailure(String logType, CalLogger.LogLevel level, String causeOfFailure, final Throwable throwable);

    /**
     * Logs response.
     *
     * @param logType
     *            the log type.
     * @param level
     *            the log level.
     * @param status
     *            the result status
     * @param responseTime
     *            the response time
     * @param requestHeaders
     *            the request headers
     */
    void logResponse(String logType, CalLogger.LogLevel level, String status, Long responseTime, Header[] requestHeaders);

    /**
     * Queues a CalMessage to be sent to the server.
     *
     * @param message
     *            the message
     */
    void addMessage(CalMessage message);

    /**
     * Drains the history queue down to the number specified.
     *
     * @param numberToPop
     *            the number
     * @return the list of messages up to that number.
     */
    List<CalMessage> drainHistoryQueue(int numberToPop);

    /**
     * Sends immediately down to the server.
     *
     * @param queueToSend
     *            the messages to send
     */
    void sendImmediate(List<CalMessage> queueToSend);

    /**
     * Sends the request through CAL to the server.
     *
     * @param request
     *            the actual request to be sent
     * @param responseCallback
     *            the ResponseCallback callback
     */
    void send(ServiceRequest request, ResponseCallback<ResponseHolder> responseCallback);
}
