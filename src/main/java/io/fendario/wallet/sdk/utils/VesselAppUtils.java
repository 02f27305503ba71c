/*
 * Helps an app work with one wallet app, named by a fixed package name. It can check whether the
 * running app is that wallet or whether the wallet is installed, send the user to the wallet's
 * store listing, or hand a URI to whichever app handles it. Every method is static and keeps no
 * state, and all of them log through the supplied Logger under one shared tag.
 */
package io.fendario.wallet.sdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class VesselAppUtils {

    public static final String TAG = "VesselAppInstaller";

    private static final String WALLET_PACKAGE_NAME = "io.fendario.wallet";

    public static boolean isCurrentAppWallet(Context context) {
        return WALLET_PACKAGE_NAME.equals(context.getPackageName());
    }

    public static boolean isWalletInstalled(Context context, Logger logger) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
            // branch is the normal not-installed path; the null check only guards a null return.
            PackageInfo info = context.getPackageManager().getPackageInfo(WALLET_PACKAGE_NAME, 0);
            boolean isInstalled = info != null;

            logger.d(TAG, "'" + WALLET_PACKAGE_NAME + "' " + ((isInstalled ? "is installed" : "is not installed")));

            return isInstalled;
        } catch (PackageManager.NameNotFoundException e) {
            logger.w(TAG, "Failed to check if '" + WALLET_PACKAGE_NAME + "' is installed", e);

            return false;
        }
    }

    public static void openPlayStore(Context context, Logger logger) {
        try {
            logger.i(TAG, "Opening PlayStore for '" + WALLET_PACKAGE_NAME + "'...");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WALLET_PACKAGE_NAME));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the Context is not an
            // Activity, such as an application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            logger.w(TAG, "Failed to open PlayStore for '" + WALLET_PACKAGE_NAME + "', opening browser instead...");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + WALLET_PACKAGE_NAME));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

    public static void openWalletApp(Uri uri, Logger logger, Activity context) {
        logger.i(TAG, "Opening external wallet app at '" + uri + "'...");

        // No package or component is set, so the system resolves the URI to any app that accepts
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        context.startActivity(intent);
    }

}
