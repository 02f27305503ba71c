/*
 * Immutable SDK settings holding a callback Uri and a minimum log level, built through a fluent
 * builder. Call builder(), chain the setters in any order, then build() to copy the builder's
 * current values into a new SdkConfiguration.
 */
package io.fendario.wallet.sdk;

import android.net.Uri;

public class SdkConfiguration {

    private final Uri callbackUrl;

    private final SdkLogLevel minLogLevel;

    /**
     * Values are read once here, so changing the builder after build() leaves this instance
     * unchanged, and one builder can produce several configurations.
     */
    private SdkConfiguration(SdkConfigurationBuilder builder) {
        this.minLogLevel = builder.minLogLevel;
        this.callbackUrl = builder.callbackUrl;
    }

    public static SdkConfigurationBuilder builder() {
        return new SdkConfigurationBuilder();
    }

    public Uri getCallbackUrl() {
        return callbackUrl;
    }

    public SdkLogLevel getMinLogLevel() {
        return minLogLevel;
    }

    public static class SdkConfigurationBuilder {

        /**
         * Defaults to DEBUG, the lowest level, when minLogLevel is never called.
         */
        private SdkLogLevel minLogLevel = SdkLogLevel.DEBUG;

        /**
         * Stays null unless callbackUrl is set, so getCallbackUrl can return null.
         */
        private Uri callbackUrl;

        public SdkConfigurationBuilder minLogLevel(SdkLogLevel minLogLevel) {
            this.minLogLevel = minLogLevel;
            return this;
        }

        public SdkConfigurationBuilder callbackUrl(Uri callbackUrl) {
            this.callbackUrl = callbackUrl;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }

    public enum SdkLogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        /**
         * Linear scan over values(); for example 2 returns WARNING, while 4 or any negative number
         * throws IllegalArgumentException instead of returning null.
         */
        public static SdkLogLevel valueOfOrdinal(int ordinal) {
            for (SdkLogLevel logLevel : values()) {
                if (logLevel.ordinal() == ordinal) {
                    return logLevel;
                }
            }
            throw new IllegalArgumentException("Unknown ordinal: " + ordinal);
        }
    }
}
