/*
 * Turns a JWT access token into connection state by decoding its payload segment and copying its
 * claims into an AppConnectStateImpl builder. parseAppConnectState makes a fresh builder and
 * builds it. populateAppConnectState fills a builder the caller supplies and sets only four
 * fields, so any other fields already on that builder are left as they were.
 */
package io.fendario.wallet.sdk.utils;

import android.util.Base64;

import io.fendario.wallet.sdk.impl.AppConnectStateImpl;
import io.fendario.wallet.sdk.models.TokenObject;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenClaimsParser {

    private static final String CLAIM_INTERNAL_USER_ID = "sub";
    private static final String CLAIM_USER_ID = "u";
    private static final String CLAIM_WALLET_ADDRESS = "wa";

    public static AppConnectStateImpl parseAppConnectState(TokenObject tokenObject) {
        AppConnectStateImpl.Builder builder =
                AppConnectStateImpl.builder();
        populateAppConnectState(tokenObject, builder);
        return builder.build();
    }

    public static void populateAppConnectState(
            TokenObject tokenObject,
            AppConnectStateImpl.Builder appConnectStateBuilder) {
        try {
            final String accessToken = tokenObject.getToken();
            // The payload is the second dot-separated segment. A token with no dot throws
            // ArrayIndexOutOfBoundsException, which the JSONException handler below does not
            // catch.
            final String[] accessTokenChunks = accessToken.split("\\.");
            // A JWT's segments are base64url-encoded, so Base64.URL_SAFE is used for the payload.
            final String accessTokenPayload =
                    new String(Base64.decode(accessTokenChunks[1], Base64.URL_SAFE),
                            StandardCharsets.UTF_8);

            // Claims are read one at a time, so if "u" or "sub" is missing, the builder already
            // holds the wallet address and the token when the RuntimeException is thrown.
            final JSONObject accessTokenJson = new JSONObject(accessTokenPayload);
            appConnectStateBuilder
                    .setWalletAddress(accessTokenJson.getString(CLAIM_WALLET_ADDRESS));
            appConnectStateBuilder.setAccessToken(accessToken);
            appConnectStateBuilder.setUserId(accessTokenJson.getString(CLAIM_USER_ID));
            appConnectStateBuilder.setInternalUserId(
                    accessTokenJson.getString(CLAIM_INTERNAL_USER_ID));
        } catch (JSONException parseException) {
            throw new RuntimeException("Failed to parse access token", parseException);
        }
    }
}
