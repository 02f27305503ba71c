/*
 * Connection statuses: NOT_INITIALIZED, DISCONNECTED, CONNECTED, and five ERROR variants that
 * separate distinct failure causes.
 */
package io.fendario.wallet.sdk;

public enum AppConnectStatus {

    NOT_INITIALIZED,

    DISCONNECTED,

    CONNECTED,

    ERROR_WALLET_NOT_INSTALLED,

    ERROR_CANCELED,

    ERROR_DECLINED,

    ERROR_APP_NOT_REGISTERED,

    ERROR
}
