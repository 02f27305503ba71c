/*
 * Checks that the SDK logger drops messages below the configured minimum level. loggedLevels sets
 * the level, clears Robolectric's captured log and writes one message at each of four levels. It
 * returns the Android priorities that reached the SDK tag, in order.
 */
package io.fendario.wallet.sdk;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.Logger;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LoggerTest extends SdkTestBase {

    private List<Integer> loggedLevels(SdkConfiguration.SdkLogLevel minLogLevel) {
        sdk().setConfiguration(SdkConfiguration.builder().minLogLevel(minLogLevel).build());
        // Clearing after the configuration change keeps earlier lines out of the result.
        ShadowLog.clear();
        Logger logger = ((VesselSdkImpl) sdk()).getLogger();
        logger.d("T", "debug");
        logger.i("T", "info");
        logger.w("T", "warning");
        logger.e("T", "error");
        return ShadowLog.getLogsForTag(Logger.SDK_TAG).stream().map(l -> l.type).collect(Collectors.toList());
    }

    @Test
    public void messagesBelowTheMinimumLevelAreDropped() {
        assertEquals(List.of(Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), loggedLevels(SdkConfiguration.SdkLogLevel.DEBUG));
        assertEquals(List.of(Log.WARN, Log.ERROR), loggedLevels(SdkConfiguration.SdkLogLevel.WARNING));
        assertEquals(List.of(Log.ERROR), loggedLevels(SdkConfiguration.SdkLogLevel.ERROR));
    }
}
