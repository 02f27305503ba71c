/*
 * Passes the launching intent's data string, if there is one, to the SDK's deeplink handler and
 * then closes at once without showing any UI.
 */
package io.fendario.wallet.sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import io.fendario.wallet.sdk.VesselSdk;

public class DeeplinkActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent.getData() != null)
            VesselSdk.getInstance(this).handleDeeplink(
                    intent.getDataString(), this);

        finish();
    }
}
