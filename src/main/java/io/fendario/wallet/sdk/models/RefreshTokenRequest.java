/*
 * Request body carrying one refresh token, built through a builder and serialized as a JSON string
 * with a "refresh_token" member. A JSONException during serialization is rethrown as
 * RuntimeException.
 */
package io.fendario.wallet.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenRequest {
    private final String refreshToken;

    private RefreshTokenRequest(Builder builder) {
        this.refreshToken = builder.refreshToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            // A null token removes the key on put, which produces "{}".
            json.put("refresh_token", this.getRefreshToken());
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Unable to create JSON RefreshTokenRequest", e);
        }
    }

    public static class Builder {
        private String refreshToken;

        /**
         * build hands the builder to the private constructor, which copies the token.
         */
        public RefreshTokenRequest build() { return new RefreshTokenRequest(this); }

        public Builder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }
    }
}
