/*
 * Converts between portal deeplinks under the vesselwa scheme and in-app page paths for tokens,
 * collections and games. The create*Deeplink methods join the scheme with a path suffix.
 * createPath goes the other way: it matches the deeplink's path against the same suffixes and
 * rebuilds the matching page path.
 */
package io.fendario.wallet.sdk.utils;

import android.net.Uri;

public class PortalPathCreator {
    
    private static final String TYPE_COLLECTION = "collection";
    private static final String TYPE_GAME = "game";
    private static final String TYPE_TOKEN = "token";

    private static final String SHOW_ROOT_SUFFIX = "/portal";
    private static final String SHOW_TOKEN_SUFFIX = "/portal/token/";
    private static final String SHOW_COLLECTION_SUFFIX = "/portal/collection/";
    private static final String SHOW_GAME_SUFFIX = "/portal/game/";

    public static String createCollectionDeeplink(String collectionId) {
        return "vesselwa://" + SHOW_COLLECTION_SUFFIX + collectionId;
    }

    public static String createCollectionPagePath(String collectionId) {
        return "/" + TYPE_COLLECTION + "s/" + collectionId;
    }

    public static String createGameDeeplink(String gameId) {
        return "vesselwa://" + SHOW_GAME_SUFFIX + gameId;
    }

    public static String createGamePagePath(String gameId) {
        return "/" + TYPE_GAME + "s/" + gameId;
    }

    /**
     * Trace: createTokenDeeplink("42") parsed as a Uri has the path "/portal/token/42", which maps
     * to "/items/42", and collection 7 maps to "/collections/7". The root path "/portal" and
     * unknown paths return null.
     */
    public static String createPath(Uri deeplink) {
        String rawPath = deeplink.getPath();
        if (!StringUtils.isValidString(rawPath)) {
            return null;
        } else if (rawPath.startsWith(SHOW_TOKEN_SUFFIX)) {
            return createTokenPagePath(rawPath.substring(SHOW_TOKEN_SUFFIX.length()));
        } else if (rawPath.startsWith(SHOW_COLLECTION_SUFFIX)) {
            return createCollectionPagePath(rawPath.substring(SHOW_COLLECTION_SUFFIX.length()));
        } else if (rawPath.startsWith(SHOW_GAME_SUFFIX)) {
            return createGamePagePath(rawPath.substring(SHOW_GAME_SUFFIX.length()));
        } else {
            return null;
        }
    }

    public static String createRootDeeplink() {
        return "vesselwa://" + SHOW_ROOT_SUFFIX;
    }

    public static String createTokenDeeplink(String tokenId) {
        return "vesselwa://" + SHOW_TOKEN_SUFFIX + tokenId;
    }

    public static String createTokenPagePath(String tokenId) {
        return "/items/" + tokenId;
    }
}
