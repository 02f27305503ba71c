/*
 * Callback whose single method is named for SDK initialization.
 */
package io.fendario.wallet.sdk;

public interface VesselSdkListener {

    void onInitialized();
}
