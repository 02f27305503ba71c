package io.fendario.wallet.sdk.managers;

import android.content.Intent;
import android.net.Uri;

import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AppConnectException;
import io.fendario.wallet.sdk.models.ConnectLoginResponse;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.models.VerifyConnectRequest;
import io.fendario.wallet.sdk.network.NetworkException;
import io.fendario.wallet.sdk.network.services.ConnectService;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.StringUtils;
import io.fendario.wallet.sdk.utils.VesselAppUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class for managing login into Vessel Wallet and awaiting that login.
 */
public class AppConnectLoginManager {

    private static final String TAG = "AppConnectLoginManager";

    private static final long CHECK_LOGIN_INTERVAL_SEC = 1L;
    private static final long CHECK_LOGIN_MAX_TIME_SEC = TimeUnit.MINUTES.toSeconds(10);

    /**
     * A single static thread serves all managers, so polling tasks from every instance run one
     * after another.
     */
    private static final ScheduledExecutorService connectExecutor = Executors.newScheduledThreadPool(
            1,
            runnable -> new Thread(runnable, "Vessel-SDK-Connect"));


    private class CheckLoginTask implements Runnable {

        private final String transactionId;
        private final CompletableFuture<ConnectLoginResponse> loginFuture;

        private long attemptsLeft;


        private CheckLoginTask(String transactionId, CompletableFuture<ConnectLoginResponse> loginFuture) {
            if (loginFuture == null) {
                throw new IllegalArgumentException("No login future specified");
            }
            if (transactionId == null) {
                throw new IllegalArgumentException("No transaction ID future specified");
            }

            this.transactionId = transactionId;
            this.loginFuture = loginFuture;

            // 600 seconds / 1 second gives 600 reschedules. Counting the first check from
            // awaitLogin, that is up to 601 checks, about ten minutes plus request time.
            this.attemptsLeft = CHECK_LOGIN_MAX_TIME_SEC / CHECK_LOGIN_INTERVAL_SEC;
        }


        private void failAttempt(Throwable throwable) {
            // getCause() may be null for exceptions created here. The full throwable is logged as
            // well.
            logger.e(TAG, "Unable to login with transaction '" + this.transactionId + "': " + throwable.getCause(), throwable);
            this.loginFuture.completeExceptionally(throwable);
        }

        private void maybeScheduleAnotherAttempt() {
            // compareAndSet consumes the cancel flag, so a single cancel() stops one pending step
            // and the flag returns to false.
            if (isNextRescheduleCanceled.compareAndSet(true, false)) {
                failAttempt(new CancellationException("User cancelled"));
                return;
            }

            if (this.attemptsLeft > 0) {
                logger.d(TAG, "Login transaction is still pending '" + this.transactionId + "', " + this.attemptsLeft + " attempts left");
                this.attemptsLeft--;

                // The same task instance is rescheduled, so attemptsLeft carries across checks.
                connectExecutor.schedule(this, CHECK_LOGIN_INTERVAL_SEC, TimeUnit.SECONDS);
                return;
            }

            failAttempt(new RuntimeException("Out of attempts"));
        }

        private CompletableFuture<ConnectLoginResponse.Status> runOnce() {
            // PENDING is returned without a request once the future is done, so callers must check
            // isDone rather than the status.
            if (this.loginFuture.isDone()) {
                return CompletableFuture.completedFuture(ConnectLoginResponse.Status.PENDING);
            }

            return AppConnectLoginManager.this.connectService.login(this.transactionId)
                    .thenApply(loginResponse -> {
                        ConnectLoginResponse.Status status = loginResponse.getStatus();
                        if (status == ConnectLoginResponse.Status.SUCCESS) {
                            this.loginFuture.complete(loginResponse);
                        }
                        else if (status == ConnectLoginResponse.Status.CANCELED) {
                            failAttempt(new CancellationException("User denied in wallet"));
                        }
                        return status;
                    });
        }

        private void runScheduled() {
            if (this.loginFuture.isDone()) {
                return;
            }

            runOnce()
                    .thenAccept(status -> {
                        // SUCCESS and CANCELED have already completed the future inside runOnce,
                        // so only a log line is left to do.
                        if (status == ConnectLoginResponse.Status.SUCCESS || status == ConnectLoginResponse.Status.CANCELED) {
                            logger.d(TAG, "Finishing connect with: " + status);
                        }
                        else if (status == ConnectLoginResponse.Status.PENDING || status == ConnectLoginResponse.Status.NOT_FOUND){
                            // NOT_FOUND is polled again like PENDING.
                            maybeScheduleAnotherAttempt();
                        }
                        else {
                            failAttempt(new CancellationException("Unknown status: " + status));
                        }
                    })
                    .exceptionally(e -> {
                        // Failures arrive wrapped, so the cause is inspected. Only
                        // NetworkException is retried, and each retry uses up an attempt. Every
                        // other error fails the login.
                        if (e.getCause() instanceof NetworkException) {
                            logger.w(TAG, "Got IO exception while waiting for login, retrying", e);
                            maybeScheduleAnotherAttempt();
                        }
                        else {
                            failAttempt(e);
                        }
                        return null;
                    });
        }


        @Override
        public void run() {
            runScheduled();
        }

    }


    private final AtomicBoolean isNextRescheduleCanceled = new AtomicBoolean();
    private final AtomicReference<CheckLoginTask> checkLoginTaskRef = new AtomicReference<>();

    private final VesselSdkImpl sdk;
    private final Logger logger;
    private final ConnectService connectService;


    public AppConnectLoginManager(VesselSdkImpl sdk) {
        this.sdk = sdk;
        this.logger = sdk.getLogger();
        this.connectService = new ConnectService(sdk);
    }


    /**
     * Await the scheduled task which waits for the user to approve access in the Vessel Wallet.
     *
     * @param transactionId generated transaction ID used throughout the connect flow
     * @return response for the user login from the network server
     */
    private CompletableFuture<ConnectLoginResponse> awaitLogin(String transactionId) {
        final CompletableFuture<ConnectLoginResponse> loginFuture = new CompletableFuture<>();
        final CheckLoginTask checkLoginTask = new CheckLoginTask(transactionId, loginFuture);

        // Only the latest task is kept for forceCheckConnected. An older task keeps polling until
        // it finishes.
        this.checkLoginTaskRef.set(checkLoginTask);

        // The first check runs after one interval, not immediately.
        connectExecutor.schedule(checkLoginTask, CHECK_LOGIN_INTERVAL_SEC, TimeUnit.SECONDS);

        return loginFuture;
    }

    /**
     * Connect with Vessel Wallet by verifying the connect request, opening the wallet for the
     * resulting transaction ID and awaiting the login.
     *
     * @param cuid ID of the user used throughout the sdk
     * @return completable future which results in the access token of the connected user
     */
    private CompletableFuture<TokenObject> connectWithTransaction(String cuid) {
        return this.sdk.getInstallVerificationService()
                .generateInstallVerification()
                .thenCompose(installVerificationObject -> connectService.verify(
                        VerifyConnectRequest.builder()
                                .source(this.sdk.getContext().getPackageName())
                                .installVerification(installVerificationObject)
                                .cuid(cuid)
                                .build()
                ))
                .thenApply(this::throwIfCancelled)
                .thenApplyAsync(this::openWalletApp)
                .thenApply(this::throwIfCancelled)
                .thenCompose(this::awaitLogin)
                .thenApply(this::throwIfCancelled)
                .thenApplyAsync(connectLoginResponse -> {
                    // The store is not awaited, so the token can be returned before it is
                    // persisted.
                    this.sdk.getAccessTokenManager().storeAccessTokens(cuid, connectLoginResponse);
                    return connectLoginResponse.getAccessToken();
                })
                .exceptionally(e -> {
                    logger.e(TAG, "Failed to connect with transaction", e);

                    // An AppConnectException (e.g. ERROR_APP_NOT_REGISTERED) keeps its status.
                    // Canceling via cancel(), a denial in the wallet and an unknown status all map
                    // to ERROR_CANCELED. Running out of attempts becomes a generic error.
                    if (e.getCause() instanceof AppConnectException) {
                        throw (AppConnectException) e.getCause();
                    }
                    if (e.getCause() instanceof CancellationException) {
                        throw new AppConnectException(AppConnectStatus.ERROR_CANCELED);
                    }

                    throw new AppConnectException(e.getCause());
                });
    }

    private String openWalletApp(String transactionId) {
        String connectUrl = "vesselwa:///connect/" + transactionId;

        // If we have a callback, simply forward it onto the wallet
        Uri callbackUri = this.sdk.getConfiguration().getCallbackUrl();
        if (callbackUri != null) {
            // The callback is URL-encoded so its own query characters stay inside the callback
            // parameter.
            connectUrl += "?callback=" + StringUtils.encodeUrlString(callbackUri.toString());
        }

        Intent connectIntent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when an activity is started
        // from a non-Activity context.
        connectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        connectIntent.setData(Uri.parse(connectUrl));
        this.sdk.getContext().startActivity(connectIntent);

        return transactionId;
    }

    private <T> T throwIfCancelled(T value) {
        // This consumes the same flag as the polling task, so a cancel() before polling starts
        // aborts the chain at its next check.
        if (this.isNextRescheduleCanceled.compareAndSet(true, false)) {
            throw new CancellationException("Canceled by the user");
        }

        return value;
    }


    /**
     * Cancel the next scheduled login check, if present.
     */
    public void cancel() {
        logger.i(TAG, "Canceling next login reschedule");

        // The flag stays set until a check consumes it or the next connect() clears it, so a
        // cancel() with no connect running does not abort a later connect.
        this.isNextRescheduleCanceled.set(true);
    }

    /**
     * Connect the cuid to Vessel Wallet and return the Vessel access tokens inside of a completed future once done.
     * The possible failure reasons:
     * <ul>
     *     <li>Vessel Wallet is not installed</li>
     *     <li>User got canceled in the wallet</li>
     *     <li>Can't be connected or generate a transaction id</li>
     * </ul>
     * Users should provide some kind of opaque ID which is hard to guess for other users.
     * Do not use physical traits like a phone or email.
     *
     * @param cuid ID of the user used throughout the sdk
     * @return completable future which can fail
     */
    public CompletableFuture<TokenObject> connect(String cuid) {
        this.isNextRescheduleCanceled.set(false);
        return this.sdk.getAccessTokenManager()
                .loadAccessToken(cuid)
                .thenCompose(tokenObject -> {
                    // A stored valid token skips the wallet entirely.
                    if (tokenObject.isValid()) {
                        return CompletableFuture.completedFuture(tokenObject);
                    }

                    // The Play Store is opened before the error is raised.
                    if (!VesselAppUtils.isWalletInstalled(this.sdk.getContext(), this.logger)) {
                        VesselAppUtils.openPlayStore(this.sdk.getContext(), this.logger);
                        throw new AppConnectException(AppConnectStatus.ERROR_WALLET_NOT_INSTALLED);
                    }

                    return connectWithTransaction(cuid);
                });
    }

    /**
     * Force check for connected user, to speed up that process even more.
     */
    public void forceCheckConnected() {
        final CheckLoginTask checkLoginTask = this.checkLoginTaskRef.get();
        if (checkLoginTask != null) {
            // This extra check neither reschedules nor changes attemptsLeft. Its result and errors
            // are ignored, and the scheduled polling continues unchanged.
            checkLoginTask.runOnce();
        }
    }

}
