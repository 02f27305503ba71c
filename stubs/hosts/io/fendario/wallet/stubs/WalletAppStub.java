/*
 * Stand-in for the external wallet app: installs its package in Robolectric's package manager
 * and answers a connect transaction through the server stand-in, as the wallet app does when its
 * user approves or declines.
 */
package io.fendario.wallet.stubs;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Shadows;

public class WalletAppStub {

    public static final String PACKAGE_NAME = "io.fendario.wallet";

    public static void install(Application application) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE_NAME;
        Shadows.shadowOf(application.getPackageManager()).installPackage(info);
    }

    /** The transaction of a `vesselwa:///connect/<tx>` intent, or null for any other intent. */
    public static String connectTransaction(Intent intent) {
        String prefix = "vesselwa:///connect/";
        String uri = intent == null ? null : intent.getDataString();
        if (uri == null || !uri.startsWith(prefix)) {
            return null;
        }
        int query = uri.indexOf('?');
        return uri.substring(prefix.length(), query < 0 ? uri.length() : query);
    }

    /** The wallet user's answer; returns the server's response code. */
    public static int answer(WalletServerStub server, String transactionId, boolean approved, String walletAddress)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(server.getUrl() + WalletServerStub.WALLET_ANSWER_PATH).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        byte[] body = new JSONObject()
                .put("transaction_id", transactionId)
                .put("approved", approved)
                .put("wallet_address", walletAddress)
                .toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }
}
