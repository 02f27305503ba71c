/*
 * Main SDK entry point: configure it, choose an environment, set a listener, call initialize with
 * an application id, then use its connection manager, wallet presenter and deep-link handling.
 */
package io.fendario.wallet.sdk;

import android.app.Activity;
import android.content.Context;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;

public interface VesselSdk {

    /**
     * URI scheme string for the wallet application, exposed as a constant.
     */
    String WALLET_APP_SCHEME = "vesselwa";

    void setConfiguration(SdkConfiguration configuration);

    void setEnvironment(VesselEnvironment environment);

    void setListener(VesselSdkListener listener);

    VesselEnvironment getEnvironment();

    AppConnectManager getAppConnectManager();

    WalletPresenter getWalletPresenter();

    boolean handleDeeplink(String deepLink, Activity baseActivity);

    void initialize(String applicationId);

    /**
     * Delegates to VesselSdkImpl.getInstance, passing the Context through unchanged.
     */
    static VesselSdk getInstance(Context context) {
        return VesselSdkImpl.getInstance(context);
    }
}
