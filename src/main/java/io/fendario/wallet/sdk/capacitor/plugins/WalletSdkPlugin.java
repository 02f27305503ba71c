/*
 * Bridges the wallet SDK to a Capacitor web layer: JavaScript calls arrive as plugin methods and
 * are resolved or rejected, while native events such as token refreshes, back presses and path
 * changes are pushed out as named listener events. load must run first, because it binds the sdk
 * and logger that the other methods dereference. It also registers this plugin for access-token
 * updates, and handleOnDestroy removes that registration. appInfo, confirmTransaction and
 * openAppStorePage resolve through safeResolve, which turns a thrown exception into an error
 * callback carrying a user-facing message.
 */
package io.fendario.wallet.sdk.capacitor.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.managers.AccessTokenUpdateListener;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.utils.ExceptionToUserMessage;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.StringUtils;
import io.fendario.wallet.sdk.utils.VesselAppUtils;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = WalletSdkPlugin.PLUGIN_NAME)
public class WalletSdkPlugin extends Plugin implements AccessTokenUpdateListener {
    /**
     * These event names are the strings JavaScript listeners subscribe to, so renaming one
     * silently stops delivery to existing web listeners.
     */
    public static final String EVENT_ACCESS_TOKENS_DID_REFRESH = "accessTokensDidRefresh";
    public static final String EVENT_BACK_PRESSED = "backDidPress";
    public static final String EVENT_PATH_DID_CHANGE = "pathDidChange";
    public static final String PLUGIN_NAME = "WalletSdkPlugin";
    protected static final String TAG = "WalletPlugin";
    protected Logger logger;
    protected VesselSdkImpl sdk;

    /**
     * A failed package lookup is swallowed so the call still resolves, with an empty appVersion
     * and an appVersionCode of -1 as fallbacks; only a JSONException propagates, which safeResolve
     * reports.
     */
    private JSONObject createAppInfoObject() throws JSONException {
        PackageInfo pInfo = null;
        try {
            pInfo = sdk.getContext().getPackageManager().getPackageInfo(sdk.getContext().getPackageName(), 0);
        } catch (Throwable ignore) {
        }

        JSONObject appInfo = new JSONObject();
        appInfo.put("appVersion", pInfo != null ? pInfo.versionName : "");
        appInfo.put("appVersionCode", pInfo != null ? pInfo.versionCode : -1);
        appInfo.put("environment", sdk.getEnvironment());
        return appInfo;
    }

    private void openTransactionInWalletApplication(String transactionId) {
        String deeplinkUrl = "vesselwa:///confirm/" + transactionId;
        Uri callback = sdk.getConfiguration().getCallbackUrl();
        if (callback != null) {
            deeplinkUrl += "?callback=" + StringUtils.encodeUrlString(callback.toString());
        }

        // Inside the wallet app the link is handled in-process; otherwise it goes to the installed
        // wallet app, and if none is installed nothing happens and no error reaches the caller.
        if (VesselAppUtils.isCurrentAppWallet(sdk.getContext())) {
            sdk.handleDeeplink(deeplinkUrl, getActivity());
        } else {
            if (VesselAppUtils.isWalletInstalled(sdk.getContext(), logger)) {
                VesselAppUtils.openWalletApp(Uri.parse(deeplinkUrl), logger, getActivity());
            }
        }
    }

    private static JSObject toPathJsObject(String path) {
        JSObject object = new JSObject();
        object.put("path", path);
        return object;
    }

    private static JSObject toTokenJsObject(TokenObject tok, VesselEnvironment environment) {
        JSObject object = new JSObject();
        object.put("access_token", tok.getToken());
        object.put("environment", environment);
        return object;
    }

    @PluginMethod
    public void activate(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void appInfo(PluginCall call) {
        safeResolve(call, this::createAppInfoObject);
    }

    /**
     * Resolves with an empty object right after handing off the link, so success means only that
     * the wallet was asked to open, not that the transaction was confirmed.
     */
    @PluginMethod
    public void confirmTransaction(PluginCall call) {
        String txId = call.getString("transactionId");
        openTransactionInWalletApplication(txId);

        safeResolve(call, JSONObject::new);
    }

    /**
     * Unregisters before the base teardown so the shared access-token manager stops calling into
     * this destroyed plugin.
     */
    @Override
    protected void handleOnDestroy() {
        sdk.getAccessTokenManager().removeAccessTokenUpdateListener(this);
        super.handleOnDestroy();
    }

    @Override
    public void load() {
        sdk = VesselSdkImpl.getInstance(getContext());
        sdk.getAccessTokenManager().addAccessTokenUpdateListener(this);
        logger = sdk.getLogger();
    }

    @Override
    public void onAccessTokenUpdated(TokenObject newToken) {
        // A valid token is forwarded to JavaScript with the current environment; an invalid one
        // closes the hosting activity on the UI thread, and requireNonNull throws if the plugin
        // has no activity.
        if (newToken.isValid()) {
            logger.d(TAG, "Notifying listeners of the new access token");
            notifyListeners(EVENT_ACCESS_TOKENS_DID_REFRESH, toTokenJsObject(newToken, sdk.getEnvironment()));
        } else {
            logger.w(TAG, "Skipping invalid token update");
            Activity activity = getActivity();
            Objects.requireNonNull(activity).runOnUiThread(activity::finish);
        }
    }

    /**
     * Not a plugin method, so it is reached only from native code; it emits an event with an empty
     * payload.
     */
    public void onBackPressed() {
        notifyListeners(EVENT_BACK_PRESSED, new JSObject());
    }

    public void onPathChanged(String newPath) {
        notifyListeners(EVENT_PATH_DID_CHANGE, toPathJsObject(newPath));
    }

    @PluginMethod
    public void openAppStorePage(PluginCall call) {
        String packageName = call.getString("appId");
        // A missing or invalid appId rejects the call here, before safeResolve runs.
        if (!StringUtils.isValidString(packageName)) {
            call.errorCallback("Package name not provided. Please set 'appId' parameter");
            return;
        }
        safeResolve(call, () -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            // Pinning the Play Store package makes startActivity throw, and safeResolve report the
            // error, when that store app is absent, instead of falling back to a browser.
            intent.setPackage("com.android.vending");
            getContext().startActivity(intent);
            return new JSONObject();
        });
    }

    /**
     * Runs the action synchronously on the caller's thread and converts its JSONObject for
     * resolve; any Exception becomes a user-facing error message, while Errors are not caught.
     */
    public void safeResolve(PluginCall call, Callable<JSONObject> action) {
        try {
            call.resolve(JSObject.fromJSONObject(action.call()));
        } catch (Exception e) {
            call.errorCallback(ExceptionToUserMessage.convert(e, getContext()));
        }
    }
}
