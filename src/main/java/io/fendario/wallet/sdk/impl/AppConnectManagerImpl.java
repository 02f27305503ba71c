/*
 * Tracks whether the host app is connected to the wallet and drives connecting and disconnecting
 * through the access-token manager. A connect attempt first looks up a stored token; a valid one
 * connects at once, otherwise a login runs either in the background or through a separate
 * activity. The callbacks onAppConnected, onAppConnectionFailed and onAppDisconnected replace the
 * immutable state snapshot, clear isConnecting and notify the single registered listener.
 * isConnecting lets only one connect attempt start at a time and lets cancelConnect act only while
 * one is in progress.
 */
package io.fendario.wallet.sdk.impl;

import android.app.Activity;
import android.content.Intent;

import io.fendario.wallet.sdk.AppConnectListener;
import io.fendario.wallet.sdk.AppConnectManager;
import io.fendario.wallet.sdk.AppConnectState;
import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.activities.AppConnectActivity;
import io.fendario.wallet.sdk.managers.AppConnectLoginManager;
import io.fendario.wallet.sdk.models.AppConnectException;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.network.services.ConnectService;
import io.fendario.wallet.sdk.utils.AccessTokenClaimsParser;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.UiHandlerUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppConnectManagerImpl implements AppConnectManager {
    public static final String CONNECT_RETURN_SUFFIX = "/connect-return";
    private static final String TAG = "AppConnectService";
    public static final String VERIFY_RESULT_INVALID = "invalid";
    public static final String VERIFY_RESULT_VALID = "valid";
    public static final String VERIFY_RETURN_SUFFIX = "/verify-return";
    private AppConnectState appConnectState;
    private AppConnectLoginManager connectLoginManager;
    /**
     * Kept so cancelConnect can cancel the lookup of the current attempt; each new connect attempt
     * replaces it.
     */
    private CompletableFuture<TokenObject> accessTokenLookup;
    private AppConnectListener connectListener = null;
    /**
     * Set by a successful compareAndSet in connectWallet or startConnectActivity and reset by the
     * connected, failed and disconnected callbacks or by cancelConnect.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean();
    private final VesselSdkImpl sdk;
    private final Logger logger;

    /**
     * The state starts as NOT_INITIALIZED until initialize or a connect call resolves a token.
     */
    AppConnectManagerImpl(VesselSdkImpl sdk) {
        this.appConnectState = AppConnectStateImpl.builder()
                .setStatus(AppConnectStatus.NOT_INITIALIZED)
                .build();
        if (sdk == null) {
            throw new IllegalArgumentException("No sdk specified");
        }

        this.sdk = sdk;
        this.logger = sdk.getLogger();
    }

    /**
     * A fresh login manager is created per attempt and stored so cancelConnect can reach it; its
     * result feeds the same connected and failed callbacks as a stored token.
     */
    private void doConnectWithoutActivity(String userId) {
        connectLoginManager = new AppConnectLoginManager(sdk);
        connectLoginManager
                .connect(userId)
                .thenAccept(this::onAppConnected)
                .exceptionally(this::onAppConnectionFailed);
    }

    /**
     * The activity is started from the SDK context rather than the parent, and NEW_TASK lets a
     * non-activity context start it; the parent only supplies the Intent's package.
     */
    private void doStartConnectActivity(String userId, Activity activity) {
        Intent connect = new Intent(activity, AppConnectActivity.class);
        connect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        connect.putExtra(AppConnectActivity.EXTRA_USER_ID, userId);
        sdk.getContext().startActivity(connect);
    }

    /**
     * disconnectAllSessions composes this before clearing local state, so local state is cleared
     * only after the server logout succeeds.
     */
    private CompletableFuture<Void> sendDisconnect(TokenObject accessToken) {
        return new ConnectService(sdk).logout(accessToken);
    }

    @Override
    public void cancelConnect() {
        if (!sdk.isEnabled()) {
            logger.e(TAG, "Unable to cancel wallet connect: SDK is not enabled");
            return;
        }
        // Only a call that flips the flag from true to false cancels; otherwise it just logs. If
        // the token lookup has not finished yet, canceling it ends the attempt as canceled before
        // any connect starts.
        if (isConnecting.compareAndSet(true, false)) {
            if (accessTokenLookup != null) {
                accessTokenLookup.cancel(false);
            }
            if (connectLoginManager != null) {
                connectLoginManager.cancel();
            }
        } else {
            Logger.userError(TAG, "App connect is not in progress");
        }
    }

    @Override
    public void connectWallet(String userId) {
        if (!sdk.isEnabled()) {
            logger.e(TAG, "Unable to connect wallet: SDK is not enabled");
            onAppDisconnected();
            return;
        }
        if (isConnecting.compareAndSet(false, true)) {
            // A stored valid token skips the login entirely. If reading the token fails, it falls
            // back to a fresh login instead of reporting failure. A canceled lookup ends as
            // canceled.
            accessTokenLookup = sdk.getAccessTokenManager().loadAccessToken(userId);
            accessTokenLookup.thenAccept(tokenObject -> {
                if (tokenObject.isValid()) {
                    logger.i(TAG, "Found prior connection returning...");
                    onAppConnected(tokenObject);
                } else {
                    logger.i(TAG, "No prior connection found, connecting without activity...");
                    doConnectWithoutActivity(userId);
                }
            }).exceptionally(t -> {
                // Chain failures arrive wrapped in a CompletionException, so the cause is what
                // tells a cancellation from a failed read.
                if (t.getCause() instanceof CancellationException) {
                    return onAppConnectionFailed(new CompletionException(
                            new AppConnectException(AppConnectStatus.ERROR_CANCELED)));
                }
                logger.w(TAG, "Failed to check for access token, connecting without activity", t);
                doConnectWithoutActivity(userId);
                return null;
            });
        } else {
            Logger.userError(TAG, "Call ignored: wallet is already connecting");
        }
    }

    @Override
    public void disconnectAllSessions() {
        if (!sdk.isEnabled()) {
            logger.e(TAG, "Unable to disconnect all wallet sessions: SDK is not enabled");
            return;
        }
        // A state other than CONNECTED reports disconnected without contacting the server or
        // loading a token.
        AppConnectState state = sdk.getAppConnectManager().getState();
        if (state.getStatus() == AppConnectStatus.CONNECTED) {
            String userId = state.getUserId();
            // Order: load the token, log it out on the server, clear stored state, then report
            // disconnected; a failure at any step is only logged, leaving the state and
            // isConnecting unchanged.
            sdk.getAccessTokenManager()
                    .loadAccessToken(userId)
                    .thenCompose(this::sendDisconnect)
                    .thenCompose(v -> sdk.getAccessTokenManager().clearAuthenticatedState())
                    .thenAccept(v -> isConnecting.set(false))
                    .thenAccept(v -> onAppDisconnected())
                    .exceptionally(e -> {
                        logger.e(TAG, "Failed to disconnect wallet from all sessions", e);
                        return null;
                    });
        } else {
            onAppDisconnected();
        }
    }

    @Override
    public void disconnectCurrentSession() {
        if (!sdk.isEnabled()) {
            logger.e(TAG, "Unable to disconnect current wallet session: SDK is not enabled");
            return;
        }
        AppConnectState state = sdk.getAppConnectManager().getState();
        if (state.getStatus() == AppConnectStatus.CONNECTED) {
            // Only local authenticated state is cleared; unlike disconnectAllSessions, no server
            // logout is sent.
            sdk.getAccessTokenManager()
                    .clearAuthenticatedState()
                    .thenAccept(v -> isConnecting.set(false))
                    .thenAccept(v -> onAppDisconnected())
                    .exceptionally(e -> {
                        logger.e(TAG, "Failed to disconnect current wallet session", e);
                        return null;
                    });
        } else {
            onAppDisconnected();
        }
    }

    @Override
    public AppConnectState getState() {
        return appConnectState;
    }

    /**
     * Restores state from a stored token: a valid token yields CONNECTED, an invalid one
     * DISCONNECTED, and a load failure a failed status, all reported to the listener.
     */
    CompletableFuture<Void> initialize(String userId) {
        return sdk.getAccessTokenManager()
                .loadAccessToken(userId)
                .thenAccept(this::onAppConnected)
                .exceptionally(this::onAppConnectionFailed);
    }

    /**
     * Copying the field to a local first keeps a concurrent setAppConnectListener(null) from
     * clearing it between the check and the call.
     */
    public void notifyStateListener() {
        AppConnectListener listener = connectListener;
        if (listener != null) {
            UiHandlerUtils.runSafely(() -> listener.onStateUpdated(AppConnectManagerImpl.this));
        }
    }

    void onAppConnected(TokenObject tokenObject) {
        try {
            isConnecting.set(false);
            if (tokenObject.isValid()) {
                logger.i(TAG, "Wallet app connected");
                AppConnectStateImpl.Builder builder = AppConnectStateImpl.builder();
                // Claims parsed from the token fill the builder before the status is fixed to
                // CONNECTED; a parse failure throws into the catch below.
                AccessTokenClaimsParser.populateAppConnectState(tokenObject, builder);
                appConnectState = builder.setStatus(AppConnectStatus.CONNECTED).build();
            } else {
                logger.i(TAG, "Wallet disconnected");
                appConnectState = AppConnectStateImpl.builder()
                        .setStatus(AppConnectStatus.DISCONNECTED)
                        .build();
            }
        } catch (Throwable ex) {
            // onAppConnectionFailed notifies the listener itself.
            onAppConnectionFailed(ex);
            return;
        }
        notifyStateListener();
    }

    Void onAppConnectionFailed(Throwable ex) {
        logger.e(TAG, "Failed to connect to the wallet: ", ex);
        isConnecting.set(false);
        // Status is derived from the exception, and every other field of the new state stays null.
        appConnectState = AppConnectStateImpl.builder()
                .setStatus(AppConnectException.toAppConnectStatus(ex))
                .build();
        notifyStateListener();
        return null;
    }

    void onAppDisconnected() {
        logger.i(TAG, "Wallet app disconnected");
        isConnecting.set(false);
        appConnectState = AppConnectStateImpl.builder()
                .setStatus(AppConnectStatus.DISCONNECTED)
                .build();
        notifyStateListener();
    }

    @Override
    public void setAppConnectListener(AppConnectListener connectListener) {
        // Only one listener is held: a new one replaces the old, and null stops notifications.
        this.connectListener = connectListener;
    }

    @Override
    public void startConnectActivity(String userId, Activity parent) {
        if (!sdk.isEnabled()) {
            logger.e(TAG, "Unable to start wallet connect activity: SDK is not enabled");
            onAppDisconnected();
            return;
        }
        // The enabled check comes first, so a null parent with a disabled SDK reports disconnected
        // instead of throwing.
        if (parent == null) {
            throw new IllegalArgumentException("No parent activity specified");
        }
        // Same lookup flow as connectWallet, except that a missing or unreadable token launches
        // the connect activity instead of a background login.
        if (isConnecting.compareAndSet(false, true)) {
            accessTokenLookup = sdk.getAccessTokenManager().loadAccessToken(userId);
            accessTokenLookup.thenAccept(tokenObject -> {
                if (tokenObject.isValid()) {
                    logger.i(TAG, "Found prior connection returning...");
                    onAppConnected(tokenObject);
                } else {
                    logger.i(TAG, "No prior connection found, starting connection activity...");
                    doStartConnectActivity(userId, parent);
                }
            }).exceptionally(t -> {
                if (t.getCause() instanceof CancellationException) {
                    return onAppConnectionFailed(new CompletionException(
                            new AppConnectException(AppConnectStatus.ERROR_CANCELED)));
                }
                logger.w(TAG, "Failed to check for access token, starting connection activity...", t);
                doStartConnectActivity(userId, parent);
                return null;
            });
        } else {
            Logger.userError(TAG, "Call ignored: wallet is already connecting");
        }
    }
}
