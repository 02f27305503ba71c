/*
 * Contract for a component that inspects a deeplink and returns whether it recognized it.
 */
package io.fendario.wallet.sdk.managers.deeplink;

import android.app.Activity;
import android.net.Uri;

public interface DeeplinkHandler {

    boolean handleDeeplink(Uri deeplink, Activity activity);

}
