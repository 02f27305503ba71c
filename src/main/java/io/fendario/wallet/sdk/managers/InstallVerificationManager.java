/*
 * Gets a Play licensing response for this app's own package and hands it back as an
 * InstallVerificationObject through a CompletableFuture. generateInstallVerification creates the
 * future, wraps it in a LicenseServiceConnection and binds to the Play Store licensing service.
 * When the service connects, the connection calls checkLicense and completes the future from the
 * listener callback, unbinding itself first. A refused bind yields an empty verification object
 * instead of a failure. A bind exception, a failed remote call, or a disconnect before any result
 * completes the future exceptionally.
 */
package io.fendario.wallet.sdk.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.InstallVerificationObject;
import io.fendario.wallet.sdk.utils.Logger;

import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;

/**
 * Low-level class responsible for retrieving the license information used for app/install verification.
 * Prefer to store this information on your server and verify the provided data using the Google Play
 * licensing libraries.
 */
public class InstallVerificationManager {

    private static final String TAG = "InstallVerificationService";


    /**
     * Each generateInstallVerification call gets its own instance, which ties one bind to one
     * caller's future and unbinds itself once the license result arrives.
     */
    private class LicenseServiceConnection implements ServiceConnection {

        private final CompletableFuture<InstallVerificationObject> result;


        private LicenseServiceConnection(CompletableFuture<InstallVerificationObject> result) {
            this.result = result;
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.d(TAG, "License service connected: " + name);

            // asInterface wraps the raw binder in the AIDL proxy, so checkLicense can be called on
            // the Play Store process.
            ILicensingService licensingService = ILicensingService.Stub.asInterface(service);
            try {
                // A fresh random int is passed as the nonce, and the package name selects which
                // app's license is checked. The answer comes later through the listener, not as a
                // return value.
                licensingService.checkLicense(new SecureRandom().nextInt(), sdk.getContext().getPackageName(), new ILicenseResultListener.Stub() {
                    @Override
                    public void verifyLicense(int responseCode, String signedData, String signature) {
                        logger.d(TAG, "Verified with code " + responseCode + " data: " + signedData + " and signature: " + signature);

                        try {
                            // Unbinding comes before completing the future, and a failed unbind is
                            // only logged, so the result is still delivered.
                            sdk.getContext().unbindService(LicenseServiceConnection.this);
                        }
                        catch (Exception e) {
                            // Unbind failures are only logged
                            logger.w(TAG, "Failed to unbind license service", e);
                        }

                        // The signed data and signature are passed on as received, whatever
                        // responseCode says, leaving the judgement to whoever checks them.
                        result.complete(InstallVerificationObject.builder()
                                .installReceipt(signedData)
                                .installReceiptSignature(signature)
                                .build());
                    }
                });
            }
            catch (RemoteException e) {
                logger.e(TAG, "Failed to check license", e);
                result.completeExceptionally(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.w(TAG, "License service disconnected");

            // The future fails only if no result has arrived yet, so a disconnect after a finished
            // check leaves the earlier result in place.
            if (!result.isDone()) {
                result.completeExceptionally(new IllegalStateException("License service disconnected"));
            }
        }

    }


    private final VesselSdkImpl sdk;
    private final Logger logger;


    public InstallVerificationManager(VesselSdkImpl sdk) {
        this.sdk = sdk;
        this.logger = sdk.getLogger();
    }


    /**
     * Generate an verification info which can be used by the server to verify this particular install.
     *
     * @return completable future containing the verification
     */
    public CompletableFuture<InstallVerificationObject> generateInstallVerification() {
        CompletableFuture<InstallVerificationObject> result = new CompletableFuture<>();

        try {
            Intent licenseIntent = new Intent(ILicensingService.class.getName());
            // Setting the package makes the service intent explicit, which bindService requires on
            // current Android versions.
            licenseIntent.setPackage("com.android.vending");

            boolean serviceBound = sdk.getContext().bindService(
                    licenseIntent,
                    new LicenseServiceConnection(result),
                    Context.BIND_AUTO_CREATE);

            if (!serviceBound) {
                logger.w(TAG, "Failed to bind to the license service");

                // A refused bind completes the future normally with an empty object, so callers
                // continue without receipt data instead of failing.
                result.complete(InstallVerificationObject.builder().build());
            }
        }
        catch (Exception e) {
            logger.e(TAG, "Failed to generate install verification", e);
            result.completeExceptionally(e);
        }

        return result;
    }

}
