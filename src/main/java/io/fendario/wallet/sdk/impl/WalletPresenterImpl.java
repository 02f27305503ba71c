/*
 * Opens wallet screens for the host app in two ways. The show methods start the in-app
 * WalletActivity at a portal path. The open methods and verifyWalletAddressInWalletApplication
 * instead hand a deep link to the external wallet app, or call openPlayStore when that app is not
 * installed. Both ways log and return when the SDK is disabled, and the in-app way also reads the
 * app-connect state and throws IllegalStateException unless the user is CONNECTED.
 */
package io.fendario.wallet.sdk.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import io.fendario.wallet.sdk.AppConnectState;
import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.WalletPresenter;
import io.fendario.wallet.sdk.activities.WalletActivity;
import io.fendario.wallet.sdk.activities.WalletActivitySettings;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.PortalPathCreator;
import io.fendario.wallet.sdk.utils.StringUtils;
import io.fendario.wallet.sdk.utils.VesselAppUtils;

import java.util.function.Consumer;

public class WalletPresenterImpl implements WalletPresenter {
  private static final String TAG = "WalletPresenterImpl";

  @NonNull private final AppConnectManagerImpl appConnectManager;
  @NonNull private final VesselSdkImpl sdk;
  @NonNull private final Logger logger;

  WalletPresenterImpl(@NonNull VesselSdkImpl sdk, @NonNull AppConnectManagerImpl appConnectManager) {
    if (sdk == null) {
      throw new IllegalArgumentException("No sdk specified");
    }

    this.sdk = sdk;
    logger = sdk.getLogger();
    this.appConnectManager = appConnectManager;
  }

  /**
   * Every in-app screen gets a dismissable activity bound to the connected user's ID. Callers
   * either add a portal path or build it as is for the root.
   */
  @NonNull private WalletActivitySettings.Builder buildBasicSettings(@NonNull AppConnectState state) {
    return WalletActivitySettings.builder().
                                  setAllowDismiss(true).
                                  setUserId(state.getUserId());
  }

  /**
   * A disabled SDK only logs and returns, but an unconnected wallet throws, so a show call made
   * before connecting fails loudly. The consumer runs synchronously with the state snapshot read
   * here.
   */
  private void loadStateAndRun(@NonNull Consumer<AppConnectState> consumer) {
    if (!sdk.isEnabled()) {
      Logger.userError(TAG, "Unable to start wallet activity: Vessel SDK is not enabled");
      return;
    }

    AppConnectState state = appConnectManager.getState();
    if (state.getStatus() != AppConnectStatus.CONNECTED) {
      Logger.userError(TAG, "Unable to start wallet activity: user wallet is not connected");
      throw new IllegalStateException("User wallet not connected");
    }

    consumer.accept(state);
  }

  private void openWalletApplicationDeeplink(@NonNull String deeplink, @NonNull Activity activity) {
    if (!sdk.isEnabled()) {
      Logger.userError(TAG, "Unable to open vessel app: Vessel SDK is not enabled");
      return;
    }

    // When the wallet app is not installed, openPlayStore is called instead and the deep link is
    // not used.
    if(VesselAppUtils.isWalletInstalled(sdk.getContext(), logger)) {
      VesselAppUtils.openWalletApp(Uri.parse(deeplink), logger, activity);
    } else {
      VesselAppUtils.openPlayStore(sdk.getContext(), logger);
    }
  }

  private void showPortalPath(@NonNull String portalPath, @NonNull Activity activity) {
    // Logged before the connection check, so this line appears even when loadStateAndRun then
    // refuses or throws.
    logger.i(TAG, "Showing built-in wallet at '" + portalPath + "'...");

    loadStateAndRun((state) -> startWalletActivity(
        activity,
        buildBasicSettings(state)
            .setPortalPath(portalPath)
            .build()
    ));
  }

  private void startWalletActivity(
      @NonNull Activity activity,
      @NonNull WalletActivitySettings settings) {

    Intent intent = new Intent(activity, WalletActivity.class);
    // The settings are copied into the intent extras before the host activity starts
    // WalletActivity.
    settings.toIntentExtras(intent);

    activity.startActivity(intent);
  }

  @Override
  public void openCollectionInWalletApplication(
      @NonNull String collectionAddress,
      @NonNull Activity activity) {

    // The open methods differ only in the deep link that PortalPathCreator builds for them.
    openWalletApplicationDeeplink(PortalPathCreator.createCollectionDeeplink(collectionAddress), activity);
  }

  @Override
  public void openGameInWalletApplication(@NonNull String gameId, @NonNull Activity activity) {
    openWalletApplicationDeeplink(PortalPathCreator.createGameDeeplink(gameId), activity);
  }

  @Override
  public void openTokenInWalletApplication(@NonNull String tokenIdentifier,
      @NonNull Activity activity) {

    openWalletApplicationDeeplink(PortalPathCreator.createTokenDeeplink(tokenIdentifier), activity);
  }

  @Override
  public void openWalletApplication(@NonNull Activity activity) {
    openWalletApplicationDeeplink(PortalPathCreator.createRootDeeplink(), activity);
  }

  @Override
  public void showCollection(@NonNull String collectionAddress, @NonNull Activity activity) {
    showPortalPath(PortalPathCreator.createCollectionPagePath(collectionAddress), activity);
  }

  @Override
  public void showGame(@NonNull String gameId, @NonNull Activity hostActivity) {
    showPortalPath(PortalPathCreator.createGamePagePath(gameId), hostActivity);
  }

  @Override
  public void showToken(@NonNull String tokenIdentifier, @NonNull Activity hostActivity) {
    showPortalPath(PortalPathCreator.createTokenPagePath(tokenIdentifier), hostActivity);
  }

  @Override
  public void showWallet(@NonNull Activity hostActivity) {
    logger.i(TAG, "Showing built-in wallet at the root...");

    // The root screen uses the basic settings with no portal path set.
    loadStateAndRun((state) -> startWalletActivity(hostActivity, buildBasicSettings(state).build()));
  }

  @Override
  public void verifyWalletAddressInWalletApplication(@NonNull String walletAddress, @NonNull Activity activity) {
    // Verification needs a callback URL from the configuration, and without one it logs and
    // returns without opening anything. The enabled check happens only later, inside
    // openWalletApplicationDeeplink.
    Uri callback = sdk.getConfiguration().getCallbackUrl();
    if (callback == null) {
      Logger.userError(TAG, "Unable to trigger verification: no callback URL provided");
      return;
    }

    String urlForVerification = "vesselwa:///verify/" + StringUtils.encodeUrlString(walletAddress);
    openWalletApplicationDeeplink(urlForVerification + "?callback=" + StringUtils.encodeUrlString(callback.toString()), activity);
  }
}
