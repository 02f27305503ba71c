package io.fendario.wallet.sdk.managers;

import io.fendario.wallet.sdk.models.TokenObject;

/**
 * Interface used for subscribing to callbacks which
 * are called when the access tokens were changed.
 */
public interface AccessTokenUpdateListener {


    /**
     * Called when the access token was refreshed or set or updated.
     *
     * @param accessToken changed access token
     */
    void onAccessTokenUpdated(TokenObject accessToken);

}
