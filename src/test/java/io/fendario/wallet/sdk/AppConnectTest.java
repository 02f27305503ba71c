/*
 * Tests the connect lifecycle against the local wallet server, with a fresh SDK per test from
 * SdkTestBase. It covers initialization that restores or refreshes stored tokens, environment
 * switching, and the connect screen with its retry and buttons. It also covers connecting without
 * a screen, cancelling, and disconnecting one or all sessions. restartSdk simulates an app
 * restart, so the next sdk() call builds a new SDK that must read back what the previous one
 * stored. storedRefreshToken reads the stored refresh token, and tokenInfo asks the server whether
 * it is still live: 200 for live, 401 for ended.
 */
package io.fendario.wallet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import io.fendario.wallet.sdk.activities.AppConnectActivity;
import io.fendario.wallet.sdk.impl.ApiUrls;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.stubs.WalletAppStub;
import io.fendario.wallet.stubs.WalletServerStub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppConnectTest extends SdkTestBase {

    /**
     * Takes the first stored value whose text mentions refresh_token, parses it as JSON and
     * returns refresh_token.token. It returns null when no such value is stored, which the
     * disconnect tests check for.
     */
    private String storedRefreshToken() throws Exception {
        Object stored = storage().getAll().values().stream()
                .filter(v -> v.toString().contains("refresh_token")).findFirst().orElse(null);
        return stored == null ? null
                : new JSONObject(stored.toString()).getJSONObject("refresh_token").getString("token");
    }

    /**
     * Only the response code is read. The token is URL-encoded because it travels in the query
     * string.
     */
    private int tokenInfo(String refreshToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/system/token_info?token="
                + URLEncoder.encode(refreshToken, "UTF-8")).openConnection();
        return c.getResponseCode();
    }

    @Test
    public void initializeRestoresTheStoredLoginAndCallsOnInitialized() throws Exception {
        AtomicInteger initialized = new AtomicInteger();
        sdk().setListener(initialized::incrementAndGet);
        // An empty user id is rejected at once with IllegalArgumentException, before any
        // asynchronous work.
        assertThrows(IllegalArgumentException.class, () -> sdk().initialize(""));
        sdk().initialize(USER);
        // The listener fires once per initialize, so the counter reaches 1 here and 2 after the
        // second initialize.
        await("onInitialized", () -> initialized.get() == 1);
        assertEquals(AppConnectStatus.DISCONNECTED, state().getStatus());

        // The tokens stored by this connect survive in the Application's shared preferences across
        // the restart. That lets the second initialize report CONNECTED with the same wallet and
        // user, without a new connect.
        connectWithoutScreen();
        restartSdk();
        // The new SDK starts with no listener, so it is set again and the same counter continues
        // to 2.
        sdk().setListener(initialized::incrementAndGet);
        sdk().initialize(USER);
        await("onInitialized", () -> initialized.get() == 2);
        assertEquals(AppConnectStatus.CONNECTED, state().getStatus());
        assertEquals(WALLET, state().getWalletAddress());
        assertEquals(USER, state().getUserId());
    }

    @Test
    public void initializeRefreshesThroughTheServerWhenOnlyTheRefreshTokenIsLive() throws Exception {
        // Access tokens that live under the hour the SDK asks for are refreshed on load.
        server.setAccessTokenLifetime(30, TimeUnit.MINUTES);
        connectWithoutScreen();
        String firstRefreshToken = storedRefreshToken();
        String firstAccessToken = state().getAccessToken();

        // The restarted SDK finds an access token with 30 minutes left, under the hour it asks
        // for, and refreshes it. The test expects a new access token, the first refresh token
        // ended on the server (401) and the newly stored one live (200).
        restartSdk();
        sdk().initialize(USER);
        awaitStatus(AppConnectStatus.CONNECTED);
        assertFalse(firstAccessToken.equals(state().getAccessToken()));
        assertEquals(401, tokenInfo(firstRefreshToken));
        assertEquals(200, tokenInfo(storedRefreshToken()));
    }

    @Test
    public void environmentIsStoredPicksTheHostsAndKeepsTokensApart() throws Exception {
        // PRODUCTION is the environment before anything is stored.
        assertEquals(VesselEnvironment.PRODUCTION, sdk().getEnvironment());
        connectWithoutScreen();

        // The chosen environment is stored and survives the restart.
        sdk().setEnvironment(VesselEnvironment.STAGING);
        restartSdk();
        assertEquals(VesselEnvironment.STAGING, sdk().getEnvironment());
        // Tokens stored under production are not used under staging, so this initialize ends
        // DISCONNECTED. Switching back finds them again and connects.
        sdk().initialize(USER);
        awaitStatus(AppConnectStatus.DISCONNECTED);

        sdk().setEnvironment(VesselEnvironment.PRODUCTION);
        sdk().initialize(USER);
        awaitStatus(AppConnectStatus.CONNECTED);

        // With the override property cleared, the environment alone picks the API hosts, as the
        // user and portal URLs show.
        System.clearProperty(ApiUrls.API_URL_PROPERTY);
        sdk().setEnvironment(VesselEnvironment.DEVELOPMENT);
        assertEquals("https://users.wallet.dev.fendario.io", ((VesselSdkImpl) sdk()).getApiUrls().getUserApi());
        sdk().setEnvironment(VesselEnvironment.STAGING);
        assertEquals("https://portal.stage.fendario.io", ((VesselSdkImpl) sdk()).getApiUrls().getPortalApi());
    }

    @Test
    public void connectScreenConnectsTheWalletAndCloses() throws Exception {
        sdk().setConfiguration(SdkConfiguration.builder().callbackUrl(Uri.parse("hostapp://vessel")).build());
        AtomicInteger heard = new AtomicInteger();
        sdk().getAppConnectManager().setAppConnectListener(m -> heard.incrementAndGet());
        WalletAppStub.install(app);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk().getAppConnectManager().startConnectActivity(USER, host);
        // The screen is only recorded as an intent. Building it runs its connect, which starts the
        // wallet link taken next.
        Intent screenIntent = nextStartedActivity();
        assertEquals(AppConnectActivity.class.getName(), screenIntent.getComponent().getClassName());
        AppConnectActivity screen = Robolectric.buildActivity(AppConnectActivity.class, screenIntent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connect_panel).getVisibility());

        Intent wallet = nextStartedActivity();
        String tx = WalletAppStub.connectTransaction(wallet);
        assertEquals("vesselwa:///connect/" + tx + "?callback=hostapp%3A%2F%2Fvessel", wallet.getDataString());
        WalletAppStub.answer(server, tx, true, WALLET);

        awaitStatus(AppConnectStatus.CONNECTED);
        // The screen finishes itself once the connection is reported.
        assertTrue(screen.isFinishing());
        assertEquals(WALLET, state().getWalletAddress());
        assertEquals(USER, state().getUserId());
        assertNotNull(state().getAccessToken());
        await("the listener", () -> heard.get() > 0);
    }

    /**
     * Builds the screen straight from an intent that carries only the user id. This lets each test
     * drive its lifecycle step by step.
     */
    private ActivityController<AppConnectActivity> buildScreen() {
        Intent intent = new Intent(app, AppConnectActivity.class).putExtra(AppConnectActivity.EXTRA_USER_ID, USER);
        return Robolectric.buildActivity(AppConnectActivity.class, intent);
    }

    /**
     * Waits until the subtitle shows exactly the given string resource.
     */
    private void awaitSubtitle(AppConnectActivity screen, int text) throws InterruptedException {
        TextView subtitle = screen.findViewById(R.id.txt_subtitle);
        await(app.getString(text), () -> app.getString(text).contentEquals(subtitle.getText()));
    }

    @Test
    public void connectScreenWithoutTheWalletOpensThePlayStoreAndRetriesOnceInstalled() throws Exception {
        // The failure lands before the screen's first resume, which must not spend the one retry.
        ActivityController<AppConnectActivity> controller = buildScreen().create().start();
        AppConnectActivity screen = controller.get();
        awaitSubtitle(screen, R.string.connection_failed_detail_wallet_not_installed);
        // The first resume after the failure opens the wallet's Play Store page and turns the
        // action button into try again.
        controller.postCreate(null).resume();
        assertEquals("market://details?id=io.fendario.wallet", nextStartedActivity().getDataString());
        assertEquals(app.getString(R.string.try_again), ((TextView) screen.findViewById(R.id.btn_action)).getText().toString());

        // Once the wallet is installed, a pause and resume retries the connect: the subtitle
        // returns to connecting and a wallet link with a transaction is started.
        WalletAppStub.install(app);
        controller.pause().resume();
        awaitSubtitle(screen, R.string.connecting_wallet_detail);
        assertNotNull(WalletAppStub.connectTransaction(nextStartedActivity()));
    }

    @Test
    public void connectScreenButtons() throws Exception {
        WalletAppStub.install(app);
        AppConnectActivity screen = buildScreen().setup().get();
        // The wallet declines, so the screen shows the canceled detail.
        walletAnswers(false);
        awaitSubtitle(screen, R.string.connection_failed_detail_canceled);

        // The action button retries. The started wallet link is consumed so it does not linger. A
        // second click while that connect runs ends it as canceled, with no wallet answer.
        screen.findViewById(R.id.btn_action).performClick();
        awaitSubtitle(screen, R.string.connecting_wallet_detail);
        nextStartedActivity();
        screen.findViewById(R.id.btn_action).performClick();
        awaitSubtitle(screen, R.string.connection_failed_detail_canceled);

        // Closing finishes the screen and leaves the status at ERROR_CANCELED.
        screen.findViewById(R.id.btn_close).performClick();
        await("the screen to close", screen::isFinishing);
        awaitStatus(AppConnectStatus.ERROR_CANCELED);
    }

    @Test
    public void appNotRegisteredWithThePortal() throws Exception {
        // The new server is registered for another package name, so this app's connect fails as
        // not registered.
        server.close();
        server = new WalletServerStub("another.app");
        System.setProperty(ApiUrls.API_URL_PROPERTY, server.getUrl());
        WalletAppStub.install(app);
        sdk().getAppConnectManager().connectWallet(USER);
        awaitStatus(AppConnectStatus.ERROR_APP_NOT_REGISTERED);
    }

    @Test
    public void connectWithoutScreenAndAgainFromTheStoredToken() throws Exception {
        connectWithoutScreen();
        assertEquals(WALLET, state().getWalletAddress());

        // After the restart, connectWallet finds the stored token and connects without starting
        // any activity, so no wallet link is left to take.
        restartSdk();
        sdk().getAppConnectManager().connectWallet(USER);
        awaitStatus(AppConnectStatus.CONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void connectsAUserWhoseTokenPayloadHasUrlSafeCharacters() throws Exception {
        WalletAppStub.install(app);
        // The test checks that the token's payload segment, the second dot-separated part, has a
        // '_'. Only the URL-safe Base64 alphabet uses that character, and the user id must still
        // come back intact.
        sdk().getAppConnectManager().connectWallet("zo\u00eb");
        walletAnswers(true);
        awaitStatus(AppConnectStatus.CONNECTED);
        assertEquals("zo\u00eb", state().getUserId());
        assertTrue(state().getAccessToken().split("\\.")[1].contains("_"));
    }

    @Test
    public void cancelConnectEndsARunningConnect() throws Exception {
        WalletAppStub.install(app);
        sdk().getAppConnectManager().connectWallet(USER);
        // The wallet link is taken so the connect is known to be waiting on the wallet when it is
        // cancelled.
        nextStartedActivity();
        sdk().getAppConnectManager().cancelConnect();
        awaitStatus(AppConnectStatus.ERROR_CANCELED);
    }

    @Test
    public void cancelConnectDuringTheStoredTokenLookupEndsIt() throws Exception {
        // An access token under an hour from expiry is refreshed through the server on lookup.
        server.setAccessTokenLifetime(30, TimeUnit.MINUTES);
        connectWithoutScreen();
        // The stand-in answers under its own lock, so holding it keeps the lookup running.
        synchronized (server) {
            sdk().getAppConnectManager().connectWallet(USER);
            sdk().getAppConnectManager().cancelConnect();
        }
        // Once the lock is released and the lookup can finish, the status is ERROR_CANCELED rather
        // than CONNECTED.
        awaitStatus(AppConnectStatus.ERROR_CANCELED);
    }

    @Test
    public void disconnectThisDeviceLeavesTheServerSession() throws Exception {
        connectWithoutScreen();
        String refreshToken = storedRefreshToken();
        // Disconnecting this device removes the stored tokens but leaves the refresh token live on
        // the server (200). disconnectAllSessions below ends it (401).
        sdk().getAppConnectManager().disconnectCurrentSession();
        awaitStatus(AppConnectStatus.DISCONNECTED);
        assertNull(storedRefreshToken());
        assertEquals(200, tokenInfo(refreshToken));
    }

    @Test
    public void disconnectAllSessionsEndsThemOnTheServer() throws Exception {
        connectWithoutScreen();
        String refreshToken = storedRefreshToken();
        sdk().getAppConnectManager().disconnectAllSessions();
        awaitStatus(AppConnectStatus.DISCONNECTED);
        assertNull(storedRefreshToken());
        assertEquals(401, tokenInfo(refreshToken));
    }
}
