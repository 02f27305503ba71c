/*
 * Drives the app-connect flow against two backends: login and disconnect on the user API, and app
 * verification on the portal API. Each method builds a POST with a JSON or token payload, sends it
 * through the SDK's network service and maps the response body into a model or a string.
 * toTxRequest and parseResponse do the one-field JSON wrapping and unwrapping.
 */
package io.fendario.wallet.sdk.network.services;

import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AppConnectException;
import io.fendario.wallet.sdk.models.ConnectLoginResponse;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.models.VerifyConnectRequest;
import io.fendario.wallet.sdk.network.HttpRequest;

import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectService {

    private static final String ENDPOINT_CONNECT_LOGIN = "/v1/auth/connect/login";
    private static final String ENDPOINT_CONNECT_LOGOUT = "/v1/auth/disconnect";

    private static final String ENDPOINT_VERIFY = "/api/transaction/app/verify";
    private static final int RESPONSE_CODE_NOT_FOUND = 404;

    private final VesselSdkImpl sdk;

    public ConnectService(VesselSdkImpl sdk) {
        if (sdk == null) {
            throw new IllegalArgumentException("No sdk specified");
        }
        this.sdk = sdk;
    }

    /**
     * Reads the "response" string field, so a body {"response":"abc"} returns "abc". A missing
     * field or malformed JSON becomes an unchecked RuntimeException, which completes the future
     * chain exceptionally.
     */
    private static String parseResponse(String json) {
        try {
            return new JSONObject(json).getString("response");
        } catch (JSONException e) {
            throw new RuntimeException("Unable to parse JSON response", e);
        }
    }

    /**
     * Builds a one-field JSON object; for example, toTxRequest("abc", "transaction_id") gives
     * {"transaction_id":"abc"}. JSON errors are rethrown unchecked.
     */
    public static String toTxRequest(String tx, String key) {
        try {
            JSONObject json = new JSONObject();
            json.put(key, tx);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Unable to create JSON request", e);
        }
    }

    public CompletableFuture<ConnectLoginResponse> login(String connectTx) {
        HttpRequest httpRequest =
                HttpRequest.builder(HttpRequest.METHOD_POST)
                        .endpoint(sdk.getApiUrls().getUserApi() + ENDPOINT_CONNECT_LOGIN)
                        .body(toTxRequest(connectTx, "transaction_id"))
                        .build();

        return sdk.getNetworkService()
                .sendRequest(httpRequest)
                .thenCompose(sdk.getNetworkService()::throwOnBadResponse)
                .thenApply(r -> ConnectLoginResponse.fromJson(r.getBody()));
    }

    /**
     * Yields no value on success, so callers learn only whether the call completed or failed.
     */
    public CompletableFuture<Void> logout(TokenObject token) {
        HttpRequest httpRequest =
                HttpRequest.builder(HttpRequest.METHOD_POST)
                        .endpoint(sdk.getApiUrls().getUserApi() + ENDPOINT_CONNECT_LOGOUT)
                        .authToken(token)
                        .build();

        return sdk.getNetworkService()
                .sendRequest(httpRequest)
                .thenCompose(sdk.getNetworkService()::throwOnBadResponse)
                .thenApply(r -> null);
    }

    public CompletableFuture<String> verify(VerifyConnectRequest request) {
        HttpRequest httpRequest =
                HttpRequest.builder(HttpRequest.METHOD_POST)
                        .endpoint(sdk.getApiUrls().getPortalApi() + ENDPOINT_VERIFY)
                        .body(request.toJsonString())
                        .build();

        return sdk.getNetworkService()
                .sendRequest(httpRequest)
                .thenCompose(
                        httpResponse -> {
                            // The 404 check runs before throwOnBadResponse, so an unregistered app
                            // surfaces as AppConnectException with ERROR_APP_NOT_REGISTERED and
                            // not as whatever throwOnBadResponse does with that code. Because it
                            // is thrown inside thenCompose, it completes the returned future
                            // exceptionally.
                            if (httpResponse.getCode() == RESPONSE_CODE_NOT_FOUND) {
                                throw new AppConnectException(
                                        AppConnectStatus.ERROR_APP_NOT_REGISTERED);
                            }
                            return sdk.getNetworkService().throwOnBadResponse(httpResponse);
                        })
                .thenApply(r -> parseResponse(r.getBody()));
    }
}
