/*
 * Contract for linking an app to a wallet: set a listener, start a connection from an Activity,
 * finish it with a JWT, cancel, disconnect one or all sessions, and read the state.
 */
package io.fendario.wallet.sdk;

import android.app.Activity;

public interface AppConnectManager {

    void setAppConnectListener(AppConnectListener appConnectListener);

    void startConnectActivity(String appId, Activity activity);

    void connectWallet(String jwtToken);

    void cancelConnect();

    void disconnectCurrentSession();

    void disconnectAllSessions();

    AppConnectState getState();
}
