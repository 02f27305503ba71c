/*
 * Unchecked exception carrying an AppConnectStatus, built either from an explicit status or from
 * another throwable, which maps to ERROR. getLocalizedMessage turns the status into a user-facing
 * string resource, and toAppConnectStatus recovers a status from a wrapping throwable.
 */
package io.fendario.wallet.sdk.models;

import android.content.Context;

import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.R;
import io.fendario.wallet.sdk.utils.ExceptionWithUserMessage;

public class AppConnectException extends RuntimeException implements ExceptionWithUserMessage {

    private final AppConnectStatus appConnectStatus;

    public AppConnectException(AppConnectStatus appConnectStatus) {
        super("Connection failed: " + appConnectStatus);
        this.appConnectStatus = appConnectStatus;
    }

    public AppConnectException(Throwable cause) {
        // The cause's message is reused, so getMessage is null when the cause has no message.
        super(cause.getMessage(), cause);
        this.appConnectStatus = AppConnectStatus.ERROR;
    }

    /**
     * Only the direct cause is inspected. A throwable whose cause is an AppConnectException with
     * ERROR_DECLINED yields ERROR_DECLINED, while null, an unrelated cause, or an
     * AppConnectException passed in itself yields ERROR.
     */
    public static AppConnectStatus toAppConnectStatus(Throwable t) {
        if (t != null && t.getCause() instanceof AppConnectException) {
            AppConnectException appConnectException = (AppConnectException) t.getCause();
            return appConnectException.getStatus();
        } else {
            return AppConnectStatus.ERROR;
        }
    }

    @Override
    public String getLocalizedMessage(Context context) {
        // Four statuses have dedicated messages, and every other status, including ERROR, falls
        // back to the generic text.
        if (appConnectStatus == AppConnectStatus.ERROR_WALLET_NOT_INSTALLED) {
            return context.getString(R.string.connection_failed_detail_wallet_not_installed);
        } else if (appConnectStatus == AppConnectStatus.ERROR_CANCELED) {
            return context.getString(R.string.connection_failed_detail_canceled);
        } else if (appConnectStatus == AppConnectStatus.ERROR_DECLINED) {
            return context.getString(R.string.connection_failed_detail_declined);
        } else if (appConnectStatus == AppConnectStatus.ERROR_APP_NOT_REGISTERED) {
            return context.getString(R.string.connection_failed_detail_not_registered);
        } else {
            return context.getString(R.string.connection_failed_detail_generic);
        }
    }

    public AppConnectStatus getStatus() {
        return appConnectStatus;
    }
}
