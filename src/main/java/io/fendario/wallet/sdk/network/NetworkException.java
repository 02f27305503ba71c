/*
 * Signals a failed HTTP attempt, keeping the code, the raw error text and the request that failed,
 * while users are shown one general network message.
 */
package io.fendario.wallet.sdk.network;

import android.content.Context;

import io.fendario.wallet.sdk.R;
import io.fendario.wallet.sdk.utils.ExceptionWithUserMessage;

/**
 * An exception that occurred while performing an HTTP request.
 */
public class NetworkException extends RuntimeException implements ExceptionWithUserMessage {

    private final int code;
    private final String errorMessage;
    private final HttpRequest request;

    /**
     * Create a new Network exception instance
     */
    public NetworkException(int code, String errorMessage, HttpRequest request) {
        this(code, errorMessage, request, null);
    }

    /**
     * Create a new Network exception instance
     */
    public NetworkException(int code, String errorMessage, HttpRequest request, Throwable cause) {
        // Example: code -1 with "Non-Http endpoint" gives "Network call failed with code '-1':
        // Non-Http endpoint". NetworkService passes 0 when it fails before any response code was
        // read.
        super("Network call failed with code '" + code + "': " + errorMessage, cause);
        this.code = code;
        this.errorMessage = errorMessage;
        this.request = request;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getLocalizedMessage(Context context) {
        // The same string comes back whatever the code or cause.
        return context.getString(R.string.error_general_network);
    }

    public HttpRequest getRequest() {
        return request;
    }
}
