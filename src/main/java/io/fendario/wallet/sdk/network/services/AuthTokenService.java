/*
 * Wraps two user API calls about access tokens: a GET that asks whether the backend accepts a JWT,
 * and a POST that trades a refresh request for new tokens. Both build an HttpRequest from the
 * SDK's API base URL and send it through the SDK's network service. The validity check turns every
 * outcome into a Boolean, while the refresh lets failures surface through the returned future.
 */
package io.fendario.wallet.sdk.network.services;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AccessTokensResponse;
import io.fendario.wallet.sdk.models.RefreshTokenRequest;
import io.fendario.wallet.sdk.network.HttpRequest;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class AuthTokenService {

    private static final String TAG = "AuthTokenService";

    private static final String ENDPOINT_TOKEN_INFO = "/system/token_info";
    private static final String ENDPOINT_REFRESH_TOKENS = "/v1/auth/token/refresh";

    private final VesselSdkImpl sdk;
    private final Logger logger;

    public AuthTokenService(VesselSdkImpl sdk) {
        if (sdk == null) {
            throw new IllegalArgumentException("No sdk specified");
        }
        this.sdk = sdk;
        this.logger = sdk.getLogger();
    }

    /**
     * Check if the backend recognizes the provided JWT access token and is in valid state.
     *
     * @param token JWT access token to verify
     * @return whether the access token is valid
     */
    public CompletableFuture<Boolean> checkIfTokenIsValid(String token) {
        // A token rejected by StringUtils.isValidString is answered false at once, and no request
        // is sent.
        if (!StringUtils.isValidString(token)) {
            return CompletableFuture.completedFuture(false);
        }

        // The token travels as the "token" query parameter, not as an auth header.
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("token", token);
        final HttpRequest httpRequest =
                HttpRequest.builder(HttpRequest.METHOD_GET)
                        .endpoint(sdk.getApiUrls().getUserApi() + ENDPOINT_TOKEN_INFO)
                        .queryParameters(parameters)
                        .build();

        return sdk.getNetworkService()
                .sendRequest(httpRequest)
                .handle((httpResponse, throwable) -> {
                    if (httpResponse != null && httpResponse.getCode() == 200) {
                        return true;
                    }

                    if (throwable != null) {
                        logger.e(TAG, "Token is not recognized with exception", throwable);
                    } else {
                        logger.e(TAG, "Token is not recognized with: " + httpResponse);
                    }
                    return false;
                });
    }

    public CompletableFuture<AccessTokensResponse> refreshTokens(RefreshTokenRequest request) {
        // A null request throws here, synchronously, instead of failing through the returned
        // future.
        final HttpRequest httpRequest =
                HttpRequest.builder(HttpRequest.METHOD_POST)
                        .endpoint(sdk.getApiUrls().getUserApi() + ENDPOINT_REFRESH_TOKENS)
                        .body(request.toJsonString())
                        .build();
        // The body is parsed into AccessTokensResponse only after throwOnBadResponse has accepted
        // the response.
        return sdk.getNetworkService()
                .sendRequest(httpRequest)
                .thenCompose(sdk.getNetworkService()::throwOnBadResponse)
                .thenApply(r -> AccessTokensResponse.fromJson(r.getBody()));
    }
}
