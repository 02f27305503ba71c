/*
 * Drives one host-app session end to end under Robolectric. It starts a local wallet server
 * registered for this app's package and points the SDK at it through the vessel.sdk.api_url
 * property, then installs the wallet app and binds the refusing licensing service. After
 * initializing the SDK for one user, it connects through the connect screen by answering the
 * wallet's connect transaction on the server. It then opens the wallet screen and checks that its
 * page receives the access token. Every step is awaited with waitFor, and nextOpened takes the
 * activity intents the app started, in order.
 */
package io.fendario.wallet.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import io.fendario.wallet.sdk.AppConnectState;
import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.SdkConfiguration;
import io.fendario.wallet.sdk.VesselSdk;
import io.fendario.wallet.sdk.activities.AppConnectActivity;
import io.fendario.wallet.sdk.activities.WalletActivity;
import io.fendario.wallet.stubs.LoadedWebViewShadow;
import io.fendario.wallet.stubs.RefusingLicensingService;
import io.fendario.wallet.stubs.WalletAppStub;
import io.fendario.wallet.stubs.WalletServerStub;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A host app's part, with Robolectric as its Android: connect the wallet through the connect
 * screen, then show the built-in wallet. Run with `mvn -Pexample test`; it fails at the first
 * step that does not happen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebViewShadow.class)
public class ExampleHostApp {

    /**
     * The same id is passed to initialize and to startConnectActivity, so the connect is for the
     * user the SDK was initialized with.
     */
    private static final String USER_ID = "example-user";

    /**
     * Set at the start of run and read by nextOpened, which asks the application's shadow for
     * started activities.
     */
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Try-with-resources closes the server even when a step throws. The package name registers
        // this app with the server, which otherwise refuses the connect as not registered.
        try (WalletServerStub server = new WalletServerStub(app.getPackageName())) {
            // This overrides the hosts the environment would pick, so every SDK request below
            // reaches the local server.
            System.setProperty("vessel.sdk.api_url", server.getUrl());
            RefusingLicensingService.bindIn(app);
            WalletAppStub.install(app);
            // A bare activity acts as the host that starts the SDK's screens; setup takes it
            // through to resumed.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            VesselSdk sdk = VesselSdk.getInstance(activity);
            // The callback URL is what the wallet app is told to return to; it appears URL-encoded
            // as the callback parameter of the wallet links.
            sdk.setConfiguration(SdkConfiguration.builder().callbackUrl(Uri.parse("exampleapp://vessel")).build());
            sdk.setListener(() -> System.out.println("SDK initialized"));
            sdk.getAppConnectManager().setAppConnectListener(manager -> {
                AppConnectState state = manager.getState();
                System.out.println("State: " + state.getStatus() + ", wallet address " + state.getWalletAddress()
                        + ", user id " + state.getUserId());
            });
            // Initialize works asynchronously. With nothing stored yet, the status settles on
            // DISCONNECTED rather than CONNECTED.
            sdk.initialize(USER_ID);
            waitFor("DISCONNECTED", () -> sdk.getAppConnectManager().getState().getStatus() == AppConnectStatus.DISCONNECTED);

            // Robolectric only records the intent this starts. The next line builds the connect
            // screen from it, and that screen's setup starts the wallet link read below.
            sdk.getAppConnectManager().startConnectActivity(USER_ID, activity);
            Robolectric.buildActivity(AppConnectActivity.class, nextOpened()).setup();
            String transaction = WalletAppStub.connectTransaction(nextOpened());
            System.out.println("Wallet app approves transaction " + transaction);
            // Approving on the server with a wallet address is what the SDK then picks up to
            // report CONNECTED.
            WalletAppStub.answer(server, transaction, true, "0xE8A3F0C5");
            waitFor("CONNECTED", () -> sdk.getAppConnectManager().getState().getStatus() == AppConnectStatus.CONNECTED);

            sdk.getWalletPresenter().showWallet(activity);
            WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, nextOpened()).setup().get();
            // The page's JavaScript reaches native code through the androidBridge interface.
            // Posting here as the page would registers an accessTokensDidRefresh listener under
            // callback id "token".
            MessageHandler page = (MessageHandler) shadowOf(wallet.getBridge().getWebView()).getJavascriptInterface("androidBridge");
            page.postMessage("{\"type\":\"message\","
                    + "\"callbackId\":\"token\",\"pluginId\":\"WalletSdkPlugin\",\"methodName\":\"addListener\","
                    + "\"options\":{\"eventName\":\"accessTokensDidRefresh\"}}");
            WebView webView = wallet.getBridge().getWebView();
            // The load is reported only after the listener registration, so the token event has a
            // callback to answer.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/");
            // The evaluated script is JSON that writes "/" as "\/". For example, a token
            // containing ab/cd is searched for as ab\/cd.
            String token = sdk.getAppConnectManager().getState().getAccessToken().replace("/", "\\/");
            waitFor("the page to get its access token",
                    () -> LoadedWebViewShadow.EVALUATED_SCRIPTS.stream().anyMatch(s -> s.contains(token)));
            System.out.println("The wallet page got its access token");
        } finally {
            // Cleared so later runs in the JVM don't inherit this server's URL.
            System.clearProperty("vessel.sdk.api_url");
        }
    }

    /**
     * The single-element array lets the lambda keep the intent it polled, since captured locals
     * must be effectively final. The printout shows the component's short class name, or the data
     * string for a link intent without a component.
     */
    private Intent nextOpened() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor("an activity to open", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        System.out.println("Opened: " + (next[0].getComponent() != null
                ? next[0].getComponent().getShortClassName() : next[0].getDataString()));
        return next[0];
    }

    /**
     * Polls every 20 ms for up to ten seconds. Each round idles the main looper first, so posted
     * callbacks and listener calls run before the condition is checked. A condition already true
     * returns without any sleep.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("Step failed: no " + what);
    }
}
