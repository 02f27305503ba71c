package io.fendario.wallet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import io.fendario.wallet.sdk.impl.ApiUrls;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.stubs.RefusingLicensingService;
import io.fendario.wallet.stubs.WalletAppStub;
import io.fendario.wallet.stubs.WalletServerStub;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets the server stand-in (with this app registered), the refusing licensing
 * service and a new SDK for Robolectric's new Application, as a host app starting afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String USER = "user-1";
    protected static final String WALLET = "0xA11CE";

    protected VesselSdk sdk() {
        return VesselSdk.getInstance(app);
    }

    protected AppConnectState state() {
        return sdk().getAppConnectManager().getState();
    }

    protected void awaitStatus(AppConnectStatus status) throws InterruptedException {
        await(status.toString(), () -> state().getStatus() == status);
    }

    /** The wallet app stand-in answers the connect intent the SDK started. */
    protected void walletAnswers(boolean approved) throws Exception {
        String tx = WalletAppStub.connectTransaction(nextStartedActivity());
        assertNotNull(tx);
        assertEquals(200, WalletAppStub.answer(server, tx, approved, WALLET));
    }

    protected void connectWithoutScreen() throws Exception {
        WalletAppStub.install(app);
        sdk().getAppConnectManager().connectWallet(USER);
        walletAnswers(true);
        awaitStatus(AppConnectStatus.CONNECTED);
        // The SDK stores the tokens after it reports the connection.
        await("the stored tokens", () -> storage().getAll().keySet().stream()
                .anyMatch(k -> k.startsWith("io.fendario.wallet.tokens.")));
    }

    /** What the SDK has stored: the environment and the tokens. */
    protected SharedPreferences storage() {
        return app.getSharedPreferences("io.fendario.wallet.preferences.kv", 0);
    }

    protected Application app;
    protected WalletServerStub server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new WalletServerStub(app.getPackageName());
        System.setProperty(ApiUrls.API_URL_PROPERTY, server.getUrl());
        RefusingLicensingService.bindIn(app);
        restartSdk();
    }

    @After
    public void stopHost() {
        System.clearProperty(ApiUrls.API_URL_PROPERTY);
        server.close();
    }

    /** Drops the process-wide SDK, as an app restart does; the next getInstance builds a new one. */
    protected static void restartSdk() throws Exception {
        Field instance = VesselSdkImpl.class.getDeclaredField("sdkInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** The next activity intent the app started, waiting for it. */
    protected Intent nextStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        await("a started activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
