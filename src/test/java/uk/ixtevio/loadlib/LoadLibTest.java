/*
 * Checks under Robolectric that LoadLib.Start queues a main-looper task two seconds ahead, and
 * that nothing is left queued once the looper has run for those two seconds.
 */
package uk.ixtevio.loadlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadLibTest {

    @Test
    public void startLoadsTheLibraryAndInitializesTwoSecondsLater() {
        long start = SystemClock.uptimeMillis();
        LoadLib.Start(RuntimeEnvironment.getApplication());
        // The queued task's time is in uptime milliseconds, the same clock as start.
        assertEquals(start + 2000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A time of zero means no task is left queued.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }
}
