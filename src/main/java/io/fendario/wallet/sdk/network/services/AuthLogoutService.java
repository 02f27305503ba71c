/*
 * Sends an authenticated POST to the user API's logout endpoint with the caller's token and
 * reduces the result to a Boolean future. The response first passes through the network service's
 * throwOnBadResponse, so the future yields true only for responses it lets through and never
 * completes with false.
 */
package io.fendario.wallet.sdk.network.services;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.network.HttpRequest;

import java.util.concurrent.CompletableFuture;

public class AuthLogoutService {

    private static final String ENDPOINT_LOGOUT = "/v1/auth/logout";

    private final VesselSdkImpl sdk;

    public AuthLogoutService(VesselSdkImpl sdk) {
        if (sdk == null) {
            throw new IllegalArgumentException("No sdk specified");
        }
        this.sdk = sdk;
    }

    public CompletableFuture<Boolean> logout(TokenObject token) {
        HttpRequest httpRequest =
                HttpRequest.builder(HttpRequest.METHOD_POST)
                        .endpoint(sdk.getApiUrls().getUserApi() + ENDPOINT_LOGOUT)
                        .authToken(token)
                        .build();

        return sdk.getNetworkService()
                .sendRequest(httpRequest)
                .thenCompose(sdk.getNetworkService()::throwOnBadResponse)
                .thenApply(r -> true);
    }
}
