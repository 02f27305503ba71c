/*
 * Posts a task to the main thread's Looper and returns at once. Any Throwable from the task is
 * caught and logged through Logger.userError, which does not check the configured log level.
 */
package io.fendario.wallet.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class UiHandlerUtils {

    public static void runSafely(Runnable runnable) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                () -> {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        Logger.userError("UIThread",
                                "Failed to notify SDK initialized", e);
                    }
                });
    }
}
