/*
 * Tests the wallet presenter and WalletActivity. It covers links into the wallet app or its store
 * pages, the verify link's need for a callback URL, and the rule that showing the wallet needs a
 * connected user. It also covers calls between the screen's page and WalletSdkPlugin.
 * LoadedWebViewShadow records every script the web view evaluates, so pageReceives can wait for
 * the answer to a callback id. showLoadedScreen opens the token page, registers three event
 * listeners, clears the recorded scripts and only then reports the page finished, so checks see
 * only scripts sent after load.
 */
package io.fendario.wallet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import io.fendario.wallet.sdk.activities.WalletActivity;
import io.fendario.wallet.sdk.activities.WalletActivitySettings;
import io.fendario.wallet.stubs.LoadedWebViewShadow;
import io.fendario.wallet.stubs.WalletAppStub;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = LoadedWebViewShadow.class)
public class WalletScreenTest extends SdkTestBase {

    private Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void walletAppLinksOpenTheWalletOrItsStorePage() throws Exception {
        WalletPresenter presenter = sdk().getWalletPresenter();
        presenter.openWalletApplication(host());
        // With the wallet app not installed, opening it goes to its market page.
        assertEquals("market://details?id=io.fendario.wallet", nextStartedActivity().getDataString());

        // With no store app to take market: links, the store's web page opens.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=io.fendario.wallet"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        presenter.openGameInWalletApplication("g1", host());
        assertEquals(web.getDataString(), nextStartedActivity().getDataString());
        // Turned off again so the later intents start without needing a resolver.
        shadowOf(app).checkActivities(false);

        WalletAppStub.install(app);
        presenter.openWalletApplication(host());
        Intent root = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, root.getAction());
        assertEquals("vesselwa:///portal", root.getDataString());
        presenter.openTokenInWalletApplication("t1", host());
        assertEquals("vesselwa:///portal/token/t1", nextStartedActivity().getDataString());
        presenter.openCollectionInWalletApplication("c1", host());
        assertEquals("vesselwa:///portal/collection/c1", nextStartedActivity().getDataString());
        presenter.openGameInWalletApplication("g1", host());
        assertEquals("vesselwa:///portal/game/g1", nextStartedActivity().getDataString());
    }

    @Test
    public void verifyWalletAddressNeedsTheCallbackUrl() throws Exception {
        WalletAppStub.install(app);
        sdk().getWalletPresenter().verifyWalletAddressInWalletApplication("0x A", host());
        // Without a callback URL, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        sdk().setConfiguration(SdkConfiguration.builder().callbackUrl(Uri.parse("hostapp://vessel")).build());
        sdk().getWalletPresenter().verifyWalletAddressInWalletApplication("0x A", host());
        // The space in the address and the callback URL are both percent-encoded.
        assertEquals("vesselwa:///verify/0x%20A?callback=hostapp%3A%2F%2Fvessel", nextStartedActivity().getDataString());
    }

    @Test
    public void showWalletNeedsAConnectedUser() throws Exception {
        // Before any connect, showing the wallet throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> sdk().getWalletPresenter().showWallet(host()));
        connectWithoutScreen();
        Activity host = host();
        sdk().getWalletPresenter().showCollection("c1", host);
        // The settings are read back from the intent the host started. Collection c1 gives
        // /collections/c1, game g1 gives /games/g1, and showWallet gives no path.
        WalletActivitySettings settings = WalletActivitySettings.fromIntent(shadowOf(host).getNextStartedActivity());
        assertTrue(settings.isAllowDismiss());
        assertEquals(USER, settings.getUserId());
        assertEquals("/collections/c1", settings.getPortalPath());
        sdk().getWalletPresenter().showGame("g1", host);
        assertEquals("/games/g1", WalletActivitySettings.fromIntent(shadowOf(host).getNextStartedActivity()).getPortalPath());
        sdk().getWalletPresenter().showWallet(host);
        assertNull(WalletActivitySettings.fromIntent(shadowOf(host).getNextStartedActivity()).getPortalPath());
    }

    /** The wallet screen for the connected user at the token page, its page reported as loaded. */
    private ActivityController<WalletActivity> openLoadedScreen(boolean allowDismiss) throws Exception {
        connectWithoutScreen();
        return showLoadedScreen(allowDismiss);
    }

    private ActivityController<WalletActivity> showLoadedScreen(boolean allowDismiss) {
        Activity host = host();
        sdk().getWalletPresenter().showToken("t1", host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Overrides the dismiss flag so the tests can drive both modes.
        intent.putExtra(WalletActivitySettings.EXTRA_ALLOW_DISMISS, allowDismiss);
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class, intent).setup();
        WebView webView = controller.get().getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        // Each listener uses its event name as its callback id, which is the id pageReceives later
        // matches.
        postMessage(controller.get(), "accessTokensDidRefresh", "addListener", "{\"eventName\":\"accessTokensDidRefresh\"}");
        postMessage(controller.get(), "pathDidChange", "addListener", "{\"eventName\":\"pathDidChange\"}");
        postMessage(controller.get(), "backDidPress", "addListener", "{\"eventName\":\"backDidPress\"}");
        LoadedWebViewShadow.EVALUATED_SCRIPTS.clear();
        shadow.getWebViewClient().onPageFinished(webView, "http://localhost/");
        return controller;
    }

    /** A call from the page, as its JavaScript sends it to the androidBridge interface. */
    static void postMessage(WalletActivity screen, String callbackId, String method, String options) {
        // Posts the same JSON envelope the page's JavaScript sends to the androidBridge interface.
        MessageHandler bridge = (MessageHandler) shadowOf(screen.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"WalletSdkPlugin\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Waits for a script the page receives for the callback that holds all the given parts. */
    static void pageReceives(String callbackId, String... parts) throws InterruptedException {
        // A script matches when it contains "callbackId":"<id>" and every part. Parts are given in
        // escaped JSON form, for example \/items\/t1 for /items/t1.
        await(callbackId + " " + String.join(" ", parts), () -> LoadedWebViewShadow.EVALUATED_SCRIPTS.stream()
                .anyMatch(s -> s.contains("\"callbackId\":\"" + callbackId + "\"") && Arrays.stream(parts).allMatch(s::contains)));
    }

    /**
     * Counts the views showing the close text: one when dismiss is allowed, none otherwise.
     */
    private int closeButtons(WalletActivity screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    @Test
    public void walletScreenGivesThePageItsTokenAndPath() throws Exception {
        ActivityController<WalletActivity> controller = openLoadedScreen(true);
        // Token t1's portal path is /items/t1, which arrives escaped.
        pageReceives("accessTokensDidRefresh", state().getAccessToken().replace("/", "\\/"));
        pageReceives("pathDidChange", "\\/items\\/t1");
        assertEquals(1, closeButtons(controller.get()));
        // A new intent with a portal path sends pathDidChange to the page already loaded.
        controller.newIntent(new Intent(app, WalletActivity.class)
                .putExtra(WalletActivitySettings.EXTRA_PORTAL_PATH, "/games/g2"));
        pageReceives("pathDidChange", "\\/games\\/g2");

        // With dismiss allowed, back finishes the screen.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void walletScreenWithoutDismissSendsBackToThePageAndClosesOnLogout() throws Exception {
        ActivityController<WalletActivity> controller = openLoadedScreen(false);
        // Without dismiss, back goes to the page as a backDidPress event, and the screen stays
        // open.
        controller.get().onBackPressed();
        pageReceives("backDidPress", "\"success\":true");
        assertEquals(0, closeButtons(controller.get()));
        assertFalse(controller.get().isFinishing());

        // Disconnecting closes the open screen.
        sdk().getAppConnectManager().disconnectCurrentSession();
        await("the screen to close", controller.get()::isFinishing);
    }

    @Test
    public void pluginCallsFromThePage() throws Exception {
        sdk().setConfiguration(SdkConfiguration.builder().callbackUrl(Uri.parse("hostapp://vessel")).build());
        // A second wallet screen in the same process, after the first one closed.
        openLoadedScreen(true).pause().stop().destroy();
        // No new connect is needed, since the stored tokens are still present. The second screen
        // must still answer plugin calls.
        WalletActivity screen = showLoadedScreen(true).get();

        postMessage(screen, "c1", "activate", "{}");
        pageReceives("c1", "\"success\":true");
        postMessage(screen, "c2", "appInfo", "{}");
        // The app version fields come from the test application's package info, and the
        // environment from the SDK's current default.
        pageReceives("c2", "\"success\":true", "\"appVersion\":\"1.0.0\"", "\"appVersionCode\":1", "\"environment\":\"PRODUCTION\"");

        postMessage(screen, "c3", "confirmTransaction", "{\"transactionId\":\"tx9\"}");
        pageReceives("c3", "\"success\":true");
        // Confirming a transaction opens the wallet's confirm link carrying the encoded callback
        // URL.
        assertEquals("vesselwa:///confirm/tx9?callback=hostapp%3A%2F%2Fvessel", nextStartedActivity().getDataString());

        postMessage(screen, "c4", "openAppStorePage", "{}");
        pageReceives("c4", "\"success\":false", "Please set 'appId' parameter");
        postMessage(screen, "c5", "openAppStorePage", "{\"appId\":\"com.example.game\"}");
        pageReceives("c5", "\"success\":true");
        Intent store = nextStartedActivity();
        // The store intent targets the Play Store package with the https details URL for the given
        // appId.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", store.getDataString());

        shadowOf(app).checkActivities(true);
        postMessage(screen, "c6", "openAppStorePage", "{\"appId\":\"com.example.game\"}");
        // With activity checking on and no resolver for the store intent, the start fails. The
        // failure comes back to the page as success false, with the exception message as its
        // error.
        pageReceives("c6", "\"success\":false", "\"error\":{\"message\":\"android.intent.action.VIEW\"}");
    }
}
