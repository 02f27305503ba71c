/*
 * Writes SDK log lines to logcat under the single tag SDK_TAG and prefixes each message with the
 * caller's tag in brackets. The instance methods check the SDK configuration's minimum level on
 * every call, while the static user* methods log with no level check. Long messages are split into
 * chunks that fit one logcat line.
 */
package io.fendario.wallet.sdk.utils;

import android.util.Log;

import io.fendario.wallet.sdk.SdkConfiguration;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;

public class Logger {

    public static final String SDK_TAG = "FendaRio";

    /**
     * Chunk size, in characters, that logLargeMessage uses to split long text.
     */
    private static final int LOGCAT_MAX_LINE_SIZE = 1000;

    private final VesselSdkImpl sdk;

    public Logger(VesselSdkImpl sdk) {
        this.sdk = sdk;
    }

    /**
     * Logs when the given level's ordinal is at or above the configured minimum level's ordinal,
     * so the result depends on SdkLogLevel's declaration order.
     */
    private boolean isLevelEnabled(SdkConfiguration.SdkLogLevel compareLevel) {
        return compareLevel.ordinal() >= sdk.getConfiguration().getMinLogLevel().ordinal();
    }

    private void logLargeMessage(String tag, String message, boolean forceLog) {
        // Text rejected by StringUtils.isValidString produces no output.
        if (!StringUtils.isValidString(message)) {
            return;
        }
        final int numberOfChars = message.length();
        // Ceiling division: 2500 characters give (2500 + 999) / 1000 = 3 chunks, covering 0–1000,
        // 1000–2000 and 2000–2500.
        final int numberOfMessages =
                (numberOfChars + LOGCAT_MAX_LINE_SIZE - 1) / LOGCAT_MAX_LINE_SIZE;
        for (int i = 0; i < numberOfMessages; ++i) {
            final int start = i * LOGCAT_MAX_LINE_SIZE;
            final int stop = Math.min(numberOfChars, start + LOGCAT_MAX_LINE_SIZE);
            // Forced chunks go straight to Log.d under the caller's tag with no SDK_TAG prefix.
            // Otherwise d adds the prefix and checks the DEBUG level again.
            if (forceLog) {
                Log.d(tag, message.substring(start, stop));
            } else {
                d(tag, message.substring(start, stop));
            }
        }
    }

    public static void userDebug(String tag, String message) {
        Log.d(SDK_TAG, "[" + tag + "] " + message);
    }

    public static void userError(String tag, String message) {
        userError(tag, message, null);
    }

    public static void userError(String tag, String message, Throwable error) {
        Log.e(SDK_TAG, "[" + tag + "] " + message, error);
    }

    public static void userInfo(String tag, String message) {
        Log.i(SDK_TAG, "[" + tag + "] " + message);
    }

    public static void userWarning(String tag, String message) {
        Log.w(SDK_TAG, "[" + tag + "] " + message);
    }

    public void d(String tag, String message) {
        if (isLevelEnabled(SdkConfiguration.SdkLogLevel.DEBUG)) {
            Log.d(SDK_TAG, "[" + tag + "] " + message);
        }
    }

    public void e(String tag, String message) {
        e(tag, message, null);
    }

    public void e(String tag, String message, Throwable error) {
        if (isLevelEnabled(SdkConfiguration.SdkLogLevel.ERROR)) {
            Log.e(SDK_TAG, "[" + tag + "] " + message, error);
        }
    }

    public void i(String tag, String message) {
        if (isLevelEnabled(SdkConfiguration.SdkLogLevel.INFO)) {
            Log.i(SDK_TAG, "[" + tag + "] " + message);
        }
    }

    public void logLargeMessage(String tag, String message) {
        if (isLevelEnabled(SdkConfiguration.SdkLogLevel.DEBUG)) {
            logLargeMessage(tag, message, false);
        }
    }

    /**
     * Logs whatever the configured level is, through the forced path.
     */
    public void userLargeMessage(String tag, String message) {
        logLargeMessage(tag, message, true);
    }

    public void w(String tag, String message) {
        w(tag, message, null);
    }

    public void w(String tag, String message, Throwable error) {
        if (isLevelEnabled(SdkConfiguration.SdkLogLevel.WARNING)) {
            Log.w(SDK_TAG, "[" + tag + "] " + message, error);
        }
    }
}
