/*
 * Single-method callback; it receives the AppConnectManager itself, so the listener can read
 * getState.
 */
package io.fendario.wallet.sdk;

public interface AppConnectListener {

    void onStateUpdated(AppConnectManager appConnectManager);
}
