package io.fendario.wallet.sdk.utils;

import android.content.Context;

/**
 * This interface is implemented by the Exceptions that could be shown to the end users with
 * a nice user-friendly localized message.
 */
public interface ExceptionWithUserMessage {

    /**
     * Get a localized message that could be shown to the end user.
     */
    String getLocalizedMessage(Context context);
}
