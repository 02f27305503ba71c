/*
 * Read-only view of a connection: its status, wallet address, user id and access token.
 */
package io.fendario.wallet.sdk;

public interface AppConnectState {

    AppConnectStatus getStatus();

    String getWalletAddress();

    String getUserId();

    String getAccessToken();
}
