/*
 * Loads a native library, then calls a static initialization hook with the application context
 * after a two-second delay.
 */
package uk.ixtevio.loadlib;

import android.content.Context;
import android.os.Handler;

public class LoadLib {

    // Intentionally does nothing.
    public static void initialize(LoadLib loader, Context appContext){

    }
    public static void Start(final Context context){
        System.loadLibrary("MyLibName");

        // The no-argument Handler binds to the calling thread's Looper, so Start must run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initialize(new LoadLib(), context.getApplicationContext());
            }
        }, 2000L);

    }

    public final native void Toast(Context context);
}
