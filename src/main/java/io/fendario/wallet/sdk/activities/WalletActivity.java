/*
 * Hosts a Capacitor bridge WebView full screen, with the wallet SDK plugin registered and options
 * read from WalletActivitySettings extras. Setup that needs the page runs once, on the first
 * onPageLoaded callback: it loads the user's access token into the plugin, delivers any pending
 * portal path, and adds a close button when dismissal is allowed. A path that arrives before the
 * page loads waits in pendingPath until then, and a path that arrives later is sent at once. Back
 * and close leave the screen only when dismissal is allowed; otherwise back is passed on to the
 * plugin.
 */
package io.fendario.wallet.sdk.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import io.fendario.wallet.sdk.R;
import io.fendario.wallet.sdk.capacitor.plugins.WalletSdkPlugin;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class WalletActivity extends BridgeActivity {

    /**
     * Set once on the first page load; it guards the one-time setup and tells maybeChangePath
     * whether a path can be sent yet.
     */
    private final AtomicBoolean isPageLoaded = new AtomicBoolean();
    /**
     * Only the newest path waiting to be sent; a later intent that arrives before the page loads
     * replaces an earlier one.
     */
    private final AtomicReference<String> pendingPath = new AtomicReference<>();

    private WalletActivitySettings settings;
    private WebViewListener webViewListener;

    /**
     * Runs on page load; the token is loaded asynchronously for the settings' user id and handed
     * to the plugin when the future completes.
     */
    private void attachAccessTokenListener() {
        WalletSdkPlugin plugin = getWalletPlugin();

        VesselSdkImpl.getInstance(this)
                .getAccessTokenManager()
                .loadAccessToken(settings.getUserId())
                .thenAccept(plugin::onAccessTokenUpdated);
    }

    /**
     * Converts using the display density, for example 16 dp at density 2.0 gives 32 px; the int
     * cast drops any fraction.
     */
    private int dpToPix(float dp) {
        Resources resources = getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.getDisplayMetrics());
    }

    private WalletSdkPlugin getWalletPlugin() {
        // Looks the plugin up by its name, PLUGIN_NAME; the plugin is registered in onCreate.
        return (WalletSdkPlugin) getBridge().getPlugin(WalletSdkPlugin.PLUGIN_NAME).getInstance();
    }

    private void handleCloseButtonClick(View v) {
        if (settings.isAllowDismiss()) {
            finish();
        }
    }

    private void maybeAttachCloseButton() {
        if (settings.isAllowDismiss()) {
            // A 30 by 30 dp button at the top end corner with 16 dp top and end margins, added to
            // the WebView's parent so it sits over the page.
            CoordinatorLayout.LayoutParams params =
                    new CoordinatorLayout.LayoutParams(
                            dpToPix(30f),
                            dpToPix(30f));
            params.gravity = Gravity.END | Gravity.TOP;
            params.setMargins(0, dpToPix(16f), 0, 0);
            params.setMarginEnd(dpToPix(16f));

            AppCompatButton closeButton = new AppCompatButton(this);
            closeButton.setBackgroundResource(R.drawable.btn_close_background);
            closeButton.setText(R.string.close);
            closeButton.setLayoutParams(params);
            closeButton.setOnClickListener(this::handleCloseButtonClick);

            View wvParent = findViewById(com.getcapacitor.android.R.id.webview);
            ((ViewGroup)wvParent.getParent()).addView(closeButton);
        }
    }

    private void maybeChangePath() {
        if (isPageLoaded.get()) {
            // getAndSet(null) uses up the pending path so each one is delivered once; a path that
            // fails isValidString is dropped.
            String path = pendingPath.getAndSet(null);
            if (StringUtils.isValidString(path)) {
                getWalletPlugin().onPathChanged(path);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When dismissal is not allowed, back never closes the activity and is handled by the web
        // content through the plugin.
        if (settings.isAllowDismiss()) {
            super.onBackPressed();
        } else {
            getWalletPlugin().onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate, which builds the bridge and its
        // content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        // Only the launching intent sets the field; later intents in onNewIntent contribute just
        // their portal path, so allowDismiss and userId stay as first given.
        settings = WalletActivitySettings.fromIntent(getIntent());

        webViewListener = new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                if (isPageLoaded.compareAndSet(false, true)) {
                    attachAccessTokenListener();
                    maybeChangePath();
                    maybeAttachCloseButton();
                }
            }
        };

        registerPlugin(WalletSdkPlugin.class);

        // Sends the launching intent through the same path handling; the listener is not added
        // until onStart, so its path waits in pendingPath until the first page load.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // This local variable shadows the settings field on purpose, so later intents never
        // replace the dismiss and user options.
        WalletActivitySettings settings = WalletActivitySettings.fromIntent(intent);
        if (StringUtils.isValidString(settings.getPortalPath())) {
            pendingPath.set(settings.getPortalPath());
            maybeChangePath();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removed first, so a restart does not register the listener twice.
        getBridge().removeWebViewListener(webViewListener);
        getBridge().addWebViewListener(webViewListener);
    }
}
