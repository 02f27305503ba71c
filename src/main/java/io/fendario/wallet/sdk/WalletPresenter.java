/*
 * Wallet navigation operations, each taking the calling Activity, in two groups. The
 * open...InWalletApplication methods cover the wallet, a token, a collection, a game, and
 * wallet-address verification. The show... methods cover the wallet, token, collection and game
 * without verification.
 */
package io.fendario.wallet.sdk;

import android.app.Activity;

public interface WalletPresenter {

    void openWalletApplication(Activity activity);

    void openTokenInWalletApplication(String tokenId, Activity activity);

    void openCollectionInWalletApplication(String collectionId, Activity activity);

    void openGameInWalletApplication(String gameId, Activity activity);

    void verifyWalletAddressInWalletApplication(String walletAddress, Activity activity);

    void showWallet(Activity activity);

    void showToken(String tokenId, Activity activity);

    void showCollection(String collectionId, Activity activity);

    void showGame(String gameId, Activity activity);
}
