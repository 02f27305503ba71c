/*
 * Recognizes app-connect return deeplinks by comparing the incoming URI string against the
 * configured callback URL plus a connect or verify suffix. A verify return reads its "result"
 * query parameter and either notifies the connect manager's state listener or disconnects the
 * current session. A connect return only logs its transaction id. Both recognized cases return
 * true, while unmatched links and an unset callback URL return false.
 */
package io.fendario.wallet.sdk.managers.deeplink;

import android.app.Activity;
import android.net.Uri;

import io.fendario.wallet.sdk.impl.AppConnectManagerImpl;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.Logger;

public class AppConnectReturnDeeplinkHandler implements DeeplinkHandler {
    private static final String TAG = "AppConnectDeeplinkHandler";
    private final VesselSdkImpl sdk;
    private final Logger logger;

    public AppConnectReturnDeeplinkHandler(VesselSdkImpl sdk) {
        this.sdk = sdk;
        this.logger = sdk.getLogger();
    }

    @Override
    public boolean handleDeeplink(Uri deeplink, Activity activity) {
        // A null callback URL means no return links were registered, so nothing can match.
        Uri registeredCallbackUrl = sdk.getConfiguration().getCallbackUrl();
        if (registeredCallbackUrl == null) {
            // Application does not use this feature, never handle deeplink
            return false;
        }

        String deeplinkString = deeplink.toString();
        String baseUrl = registeredCallbackUrl.toString();
        String connectReturnUrlString = baseUrl + AppConnectManagerImpl.CONNECT_RETURN_SUFFIX;
        String verifyReturnUrlString = baseUrl + AppConnectManagerImpl.VERIFY_RETURN_SUFFIX;

        // Matching is a plain string prefix test, so any query string after the suffix does not
        // affect recognition. The connect prefix is tested first, so a link matching both prefixes
        // takes this branch.
        if (deeplinkString.startsWith(connectReturnUrlString)) {
            logger.i(TAG, "'" + deeplink + "' is recognized as connect return URL");
            // getQueryParameter returns null when the parameter is absent, and that null is logged
            // as 'null'.
            String connectionId = deeplink.getQueryParameter("transaction_id");
            logger.i(TAG, "Attempting to recover connection with '" + connectionId + "'...");
            return true;
        }

        if (deeplinkString.startsWith(verifyReturnUrlString)) {
            String result = deeplink.getQueryParameter("result");
            logger.i(TAG, "'" + deeplink + "' is recognized as verification return URL with result '" + result + "'");
            // A verify-return contains a query param with 'valid' or 'invalid' that we can parse
            if (AppConnectManagerImpl.VERIFY_RESULT_VALID.equals(result)) {
                // Notify the state listener that verification succeeded
                logger.i(TAG, "Verification valid");
                sdk.getAppConnectManager().notifyStateListener();
            } else if (AppConnectManagerImpl.VERIFY_RESULT_INVALID.equals(result)) {
                // Disconnect on invalid verify result
                logger.w(TAG, "Verification invalid, disconnecting current session");
                sdk.getAppConnectManager().disconnectCurrentSession();
            } else {
                // Log warning for unknown result
                logger.w(TAG, "Unknown verify result: '" + result + "'");
            }
            // True is returned for every verify-prefix match, including an unknown or missing
            // result.
            return true;
        }

        return false;
    }
}
