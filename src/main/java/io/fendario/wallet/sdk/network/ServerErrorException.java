/*
 * Wraps a non-success response in an exception that holds its code and an ErrorObject.
 * NetworkService's throwOnBadResponse builds it through create() for any code outside 200-299.
 * create() parses the body when it can and otherwise falls back to a general error that keeps the
 * raw body as detail.
 */
package io.fendario.wallet.sdk.network;

import android.content.Context;

import io.fendario.wallet.sdk.R;
import io.fendario.wallet.sdk.models.ErrorObject;
import io.fendario.wallet.sdk.utils.ExceptionWithUserMessage;
import io.fendario.wallet.sdk.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an HTTP response that contained a non-successful response code.
 */
public class ServerErrorException extends RuntimeException implements ExceptionWithUserMessage {

    private final int responseCode;
    private final ErrorObject errorObject;

    public ServerErrorException(int responseCode, ErrorObject errorObject) {
        // super must run first, so a null errorObject produces a message ending in "null" before
        // the check below throws.
        super("Network call failed with code '" + responseCode + "': " + errorObject);

        if (errorObject == null) {
            throw new IllegalArgumentException("No error object specified");
        }

        this.responseCode = responseCode;
        this.errorObject = errorObject;
    }

    public static ServerErrorException create(HttpResponse response,
                                              Context context) {
        if (response == null) {
            throw new IllegalArgumentException("No response specified");
        }

        if (context == null) {
            throw new IllegalArgumentException("No context specified");
        }

        // attempt to deserialize error object
        if (StringUtils.isValidString(response.getBody())) {
            // Only a body that parses as a JSON object is used; a JSONException falls through to
            // the general fallback below.
            try {
                JSONObject json = new JSONObject(response.getBody());
                return new ServerErrorException(response.getCode(), ErrorObject.fromJson(json));
            } catch (JSONException ignore) {}
        }

        // otherwise, fall back to a general error with the response body as detail
        return new ServerErrorException(response.getCode(), ErrorObject.builder()
                .error(context.getResources().getString(R.string.error_general_network))
                .detail(response.getBody())
                .build());
    }

    public ErrorObject getErrorObject() {
        return errorObject;
    }

    @Override
    public String getLocalizedMessage(Context context) {
        // Gives the error text of the parsed object or, in the fallback case, the general network
        // string set by create().
        return getErrorObject().getError();
    }

    public int getResponseCode() {
        return responseCode;
    }
}
