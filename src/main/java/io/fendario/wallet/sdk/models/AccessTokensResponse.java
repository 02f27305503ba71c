/*
 * Holds an access token and a refresh token, read from or written to a JSON object with
 * "access_token" and "refresh_token" members, each handled by TokenObject. The string parser wraps
 * JSON and date-parse failures in a RuntimeException, so callers get an unchecked error instead of
 * checked exceptions.
 */
package io.fendario.wallet.sdk.models;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokensResponse {
    private TokenObject accessToken;
    private TokenObject refreshToken;

    public static AccessTokensResponse fromJson(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException | ParseException e) {
            throw new RuntimeException("Unable to parse JSON AccessTokensResponse", e);
        }
    }

    public static AccessTokensResponse fromJson(JSONObject json) throws JSONException, ParseException {
        AccessTokensResponse response = new AccessTokensResponse();
        // getJSONObject throws JSONException when either member is missing, so both tokens are
        // required here.
        response.setAccessToken(TokenObject.fromJson(json.getJSONObject("access_token")));
        response.setRefreshToken(TokenObject.fromJson(json.getJSONObject("refresh_token")));
        return response;
    }

    /**
     * An unset token yields a fresh empty TokenObject rather than null, and its null token and
     * expiry make isValid return false. Each call creates a new instance, so the placeholder is
     * never stored in the field.
     */
    public TokenObject getAccessToken() {
        if (accessToken == null) {
            return new TokenObject();
        }
        return accessToken;
    }

    public TokenObject getRefreshToken() {
        if (refreshToken == null) {
            return new TokenObject();
        }
        return refreshToken;
    }

    public void setAccessToken(TokenObject accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(TokenObject refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            json.put("access_token", this.getAccessToken().toJson());
            json.put("refresh_token", this.getRefreshToken().toJson());
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Unable to serialize AccessTokensResponse to JSON", e);
        }
    }
}
