/*
 * Parses a login response whose "status" string selects a Status value, and reads the two tokens
 * only when that status is SUCCESS. For any other status the inherited getters return empty
 * TokenObjects. Parse failures in the string form are rethrown as RuntimeException.
 */
package io.fendario.wallet.sdk.models;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectLoginResponse extends AccessTokensResponse {

    private final Status status;

    /**
     * Private, so instances come only from fromJson, which fixes the status at parse time.
     */
    private ConnectLoginResponse(Status status) {
        this.status = status;
    }

    public static ConnectLoginResponse fromJson(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException | ParseException e) {
            throw new RuntimeException("Unable to parse JSON ConnectLoginResponse", e);
        }
    }

    public static ConnectLoginResponse fromJson(JSONObject json) throws JSONException, ParseException {
        ConnectLoginResponse response = new ConnectLoginResponse(Status.valueOfWithDefault(json.getString("status")));
        if (response.getStatus() == Status.SUCCESS) {
            response.setAccessToken(TokenObject.fromJson(json.getJSONObject("access_token")));
            response.setRefreshToken(TokenObject.fromJson(json.getJSONObject("refresh_token")));
        }
        return response;
    }

    public Status getStatus() {
        return status;
    }

    public static enum Status {
        SUCCESS,
        PENDING,
        CANCELED,
        NOT_FOUND,
        EXPIRED,
        UNKNOWN;

        /**
         * Enum.valueOf is exact and case-sensitive, so "SUCCESS" maps to SUCCESS but "success" or
         * an unlisted value such as "FAILED" maps to UNKNOWN instead of throwing.
         */
        private static Status valueOfWithDefault(String value) {
            try {
                return Status.valueOf(value);
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }
}
