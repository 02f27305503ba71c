package io.fendario.wallet.sdk.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatProvider {

    /**
     * The format of every token's expires_at: ISO-8601 in UTC, e.g. 2026-12-17T18:05:12.000Z.
     * SimpleDateFormat is not thread-safe, so each call gets its own instance.
     */
    public static DateFormat getDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
