/*
 * Tests how handleDeeplink sorts links. Links under the configured callback URL are claimed by the
 * SDK, wallet portal links go to handlers registered on VesselSdkImpl, and other links return
 * false for the caller to handle. It also checks that DeeplinkActivity finishes at once, with or
 * without a link. A verify-return result of valid reaches the connect listener, while invalid
 * disconnects. configure sets both the callback URL and a listener that counts updates in heard.
 */
package io.fendario.wallet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.fendario.wallet.sdk.activities.DeeplinkActivity;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.PortalPathCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeeplinkTest extends SdkTestBase {

    private final AtomicInteger heard = new AtomicInteger();

    private Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void configure(String callbackUrl) {
        sdk().setConfiguration(SdkConfiguration.builder().callbackUrl(callbackUrl == null ? null : Uri.parse(callbackUrl)).build());
        sdk().getAppConnectManager().setAppConnectListener(m -> heard.incrementAndGet());
    }

    @Test
    public void callbackLinksAreClaimedAndOthersGoToTheCallersHandlers() throws Exception {
        configure(null);
        // With no callback URL configured, even a link of the callback's shape is not claimed.
        assertFalse(sdk().handleDeeplink("hostapp://vessel/connect-return?transaction_id=t1", host()));

        configure("hostapp://vessel");
        assertTrue(sdk().handleDeeplink("hostapp://vessel/connect-return?transaction_id=t1", host()));
        // A result value other than valid or invalid is still claimed.
        assertTrue(sdk().handleDeeplink("hostapp://vessel/verify-return?result=maybe", host()));
        // The same scheme with a different host is not claimed.
        assertFalse(sdk().handleDeeplink("hostapp://elsewhere/page", host()));

        List<String> paths = new ArrayList<>();
        ((VesselSdkImpl) sdk()).registerDeeplinkHandler((uri, activity) -> paths.add(PortalPathCreator.createPath(uri)));
        assertTrue(sdk().handleDeeplink("vesselwa:///portal/token/t1", host()));
        assertTrue(sdk().handleDeeplink("vesselwa:///portal/collection/c1", host()));
        // A callback link is claimed by the SDK without reaching the handler, so paths holds
        // exactly the two portal entries.
        assertTrue(sdk().handleDeeplink("hostapp://vessel/connect-return", host()));
        assertEquals(List.of("/items/t1", "/collections/c1"), paths);
    }

    @Test
    public void verifyReturnValidNotifiesTheListenerThroughDeeplinkActivity() throws Exception {
        configure("hostapp://vessel");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hostapp://vessel/verify-return?result=valid"))
                .setClass(app, DeeplinkActivity.class);
        // The activity finishes during create.
        assertTrue(Robolectric.buildActivity(DeeplinkActivity.class, link).create().get().isFinishing());
        await("the listener", () -> heard.get() == 1);

        // It also finishes during create when started without any link.
        assertTrue(Robolectric.buildActivity(DeeplinkActivity.class).create().get().isFinishing());
    }

    @Test
    public void verifyReturnInvalidDisconnectsThisDevice() throws Exception {
        connectWithoutScreen();
        configure("hostapp://vessel");
        assertTrue(sdk().handleDeeplink("hostapp://vessel/verify-return?result=invalid", host()));
        awaitStatus(AppConnectStatus.DISCONNECTED);
        // An invalid result clears all storage, not only the tokens.
        assertTrue(storage().getAll().isEmpty());
    }
}
