package io.fendario.wallet.sdk.utils;

import android.content.Context;

public class ExceptionToUserMessage {

    /**
     * The user message of the first ExceptionWithUserMessage in the exception and its causes,
     * else the exception's own message.
     */
    public static String convert(Exception exception, Context context) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof ExceptionWithUserMessage) {
                return ((ExceptionWithUserMessage) t).getLocalizedMessage(context);
            }
        }
        return exception.getMessage();
    }
}
