package io.fendario.wallet.sdk.managers;

import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AccessTokensResponse;
import io.fendario.wallet.sdk.models.RefreshTokenRequest;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.network.services.AuthTokenService;
import io.fendario.wallet.sdk.repositories.KeyValueRepository;
import io.fendario.wallet.sdk.utils.DigestUtils;
import io.fendario.wallet.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Class which controls access to high-level authentication features like
 * storing and retrieving authentication tokens.
 * It only knows about the token lifecycles and will notify its listeners
 * of any token changes.
 */
public class AccessTokenManager {

    private static final String TAG = "AccessTokenManager";


    public static class UserNotLoggedInException extends RuntimeException {

        public UserNotLoggedInException() {}

    }


    private static final String KEY_TOKEN_PREFIX = "io.fendario.wallet.tokens.";
    private static final String KEY_TOKEN_SUFFIX = ".1";


    private final VesselSdkImpl sdk;
    private final Logger logger;
    private final KeyValueRepository keyValueRepository;
    private final AuthTokenService authTokenService;

    private final Object accessTokenUpdateListenerLock = new Object();
    private final Collection<AccessTokenUpdateListener> accessTokenUpdateListeners = new ArrayList<>();


    public AccessTokenManager(VesselSdkImpl sdk) {
        this.logger = sdk.getLogger();
        this.sdk = sdk;
        this.keyValueRepository = sdk.getKeyValueRepository();
        this.authTokenService = new AuthTokenService(sdk);
    }


    private static String createAccessTokenKey(
            String cuid,
            VesselEnvironment environment) {
        // The stored key combines the SHA-1 of the cuid with the environment, so one cuid keeps
        // separate tokens per environment and the raw cuid is not part of the key. Changing the
        // prefix, separator or suffix leaves tokens saved under the old keys unreachable.
        return KEY_TOKEN_PREFIX + DigestUtils.sha1(cuid) + ":" + environment + KEY_TOKEN_SUFFIX;
    }

    /**
     * Call all currently subscribed access token listeners about the access token change.
     *
     * @param accessToken current access token instance
     */
    private void notifyAccessTokenUpdated(TokenObject accessToken) {
        Set<AccessTokenUpdateListener> tokenUpdateListeners;

        synchronized (accessTokenUpdateListenerLock) {
            // The listeners are copied under the lock and called outside it, so a listener can add
            // or remove listeners while being notified. The HashSet also means a listener added
            // twice is called once.
            tokenUpdateListeners = new HashSet<>(this.accessTokenUpdateListeners);
        }

        for (AccessTokenUpdateListener listener : tokenUpdateListeners) {
            // A failing listener is only logged, and the remaining listeners are still notified.
            try {
                listener.onAccessTokenUpdated(accessToken);
            }
            catch (Throwable throwable) {
                logger.e(TAG, "Failed to notify token update listener", throwable);
            }
        }
    }

    /**
     * Refresh the user credentials.
     *
     * @param accessTokensResponse old user credentials
     * @return user credentials wrapped inside of a future
     */
    private CompletableFuture<AccessTokensResponse> refreshTokens(AccessTokensResponse accessTokensResponse) {
        // Only the refresh token string is sent; the old access token is not part of the request.
        return this.authTokenService.refreshTokens(
                RefreshTokenRequest.builder()
                    .refreshToken(accessTokensResponse.getRefreshToken().getToken())
                    .build());
    }


    /**
     * Add a listener for when the access token is refreshed or changed in any way.
     *
     * @param listener listener object to subscribe
     */
    public void addAccessTokenUpdateListener(AccessTokenUpdateListener listener) {
        // Null is rejected here and in removeAccessTokenUpdateListener.
        if (listener == null) {
            throw new IllegalArgumentException("No access token update listener specified");
        }

        synchronized (accessTokenUpdateListenerLock) {
            accessTokenUpdateListeners.add(listener);
        }
    }

    /**
     * Erase everything from the store.
     *
     * @return already completed future
     */
    public CompletableFuture<Void> clearAuthenticatedState() {
        logger.w(TAG, "Clearing all state...");

        // clear() is used rather than removing one key, so the tokens of every cuid and
        // environment are dropped.
        keyValueRepository.clear();
        // Listeners receive an empty TokenObject to signal the logout.
        notifyAccessTokenUpdated(new TokenObject());

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Load access token for the cuid which holds authentication capabilities.
     *
     * @param cuid ID of the user used throughout the sdk
     * @return completable future containing access token, will be invalid object if refresh token is no longer valid
     */
    public CompletableFuture<TokenObject> loadAccessToken(String cuid) {
        logger.i(TAG, "Loading access token for user '" + cuid + "'...");

        final String accessTokenKey = createAccessTokenKey(cuid, sdk.getEnvironment());
        // The stored tokens are read and parsed on the common pool, not on the caller's thread.
        final CompletableFuture<AccessTokensResponse> accessTokenFuture = CompletableFuture.supplyAsync(() -> {
            if (keyValueRepository.contains(accessTokenKey)) {
                logger.d(TAG, "Access token found for key '" + accessTokenKey + "'");
                return AccessTokensResponse.fromJson(keyValueRepository.get(accessTokenKey));
            }

            // No stored tokens, fall back to an empty response
            logger.w(TAG, "Access token not found for key '" + accessTokenKey + "'");
            // The empty response falls through to the checks below, which end in an empty
            // TokenObject when neither token is valid.
            return new AccessTokensResponse();
        });

        return accessTokenFuture.thenCompose(accessTokens -> {
            // An access token that passes isValid(1, TimeUnit.HOURS) is returned without any
            // network call. Otherwise the refresh token is tried.
            if (accessTokens.getAccessToken().isValid(1, TimeUnit.HOURS)) {
                logger.d(TAG, "Returning valid access token...");
                return CompletableFuture.completedFuture(accessTokens.getAccessToken());
            }

            if (accessTokens.getRefreshToken().isValid()) {
                logger.i(TAG, "Triggering access token refresh...");
                // The server confirms the refresh token before refreshing. A false answer, a
                // refresh failure or a store failure all end in the exceptionally step, so this
                // branch never fails the future and yields an empty TokenObject instead.
                return this.authTokenService.checkIfTokenIsValid(accessTokens.getRefreshToken().getToken())
                        .thenCompose(b -> {
                            if (!b) {
                                throw new UserNotLoggedInException();
                            }
                            return refreshTokens(accessTokens);
                        })
                        .thenCompose(t -> storeAccessTokens(cuid, t))
                        .thenApply(AccessTokensResponse::getAccessToken)
                        .exceptionally(e -> {
                            logger.w(TAG, "Unable to load user token", e);
                            return new TokenObject();
                        });
            }

            logger.w(TAG, "All tokens have expired");
            return CompletableFuture.completedFuture(new TokenObject());
        });
    }

    /**
     * Unsubscribe an listener for access token updates.
     *
     * @param listener listener to unsubscribe
     */
    public void removeAccessTokenUpdateListener(AccessTokenUpdateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("No access token update listener specified");
        }

        synchronized (accessTokenUpdateListenerLock) {
            accessTokenUpdateListeners.remove(listener);
        }
    }

    /**
     * Store the access tokens which were optionally requested with a {@link #loadAccessToken(String)}.
     * Will notify all token update listeners if {@code accessTokensResponse} contains a valid access token.
     *
     * @param cuid                 ID of the user used throughout the sdk
     * @param accessTokensResponse access tokens
     * @return the input {@code accessTokensResponse} wrapped inside of a future
     */
    public CompletableFuture<AccessTokensResponse> storeAccessTokens(
            String cuid,
            AccessTokensResponse accessTokensResponse) {
        final String accessTokenKey = createAccessTokenKey(cuid, this.sdk.getEnvironment());
        return CompletableFuture.supplyAsync(() -> {
            // The response is written even when its access token is invalid, replacing whatever
            // was stored.
            this.keyValueRepository.set(accessTokenKey, accessTokensResponse.toJsonString());

            TokenObject accessToken = accessTokensResponse.getAccessToken();
            // Listeners are notified only for a valid access token.
            if (accessToken.isValid()) {
                notifyAccessTokenUpdated(accessToken);
            }
            return accessTokensResponse;
        });
    }

}
