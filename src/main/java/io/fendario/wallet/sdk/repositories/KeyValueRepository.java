/*
 * Stores string values in a private SharedPreferences file named by SHARED_PREFERENCES_NAME,
 * fetched from the SDK's Context on every call. Writes go through apply, so later reads see them
 * at once while the disk write happens in the background.
 */
package io.fendario.wallet.sdk.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.Logger;

public class KeyValueRepository {

    private static final String TAG = "KeyValueRepository";

    private static final String SHARED_PREFERENCES_NAME =
            "io.fendario.wallet.preferences.kv";

    private final VesselSdkImpl sdk;
    private final Logger logger;

    public KeyValueRepository(VesselSdkImpl sdk) {
        if (sdk == null) {
            throw new IllegalArgumentException("No sdk specified");
        }
        this.sdk = sdk;
        this.logger = sdk.getLogger();
    }

    private SharedPreferences getSharedPreferences() {
        Context context = sdk.getContext();
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void clear() {
        getSharedPreferences().edit().clear().apply();
        logger.i(TAG, "Encrypted shared preferences cleared");
    }

    public boolean contains(String key) {
        return getSharedPreferences().contains(key);
    }

    /**
     * A missing key counts as a caller error and throws IllegalStateException; use the
     * two-argument overload or contains when absence is expected.
     */
    public String get(String key) {
        String value = getSharedPreferences().getString(key, null);
        if (value == null) {
            throw new IllegalStateException(
                    "Programming error: key '" + key + "' is not set");
        }
        return value;
    }

    public String get(String key, String defaultValue) {
        String value = getSharedPreferences().getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Passing a null value removes the key, after which get(key) throws and get(key, defaultValue)
     * returns the default.
     */
    public void set(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }
}
