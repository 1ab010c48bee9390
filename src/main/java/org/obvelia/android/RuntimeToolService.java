/*
 * Gets the library name from the start intent through NativeBridge.gameLibrary and loads SDL2 and
 * that library on a background thread. It then initializes the bridge for this service, attaches
 * the intent, and passes the library name and arguments to nativeRunRuntime. Any Throwable gives
 * status 1, and the finally block always reports the status, stops the service and kills the
 * process.
 */
package org.obvelia.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/// Runs a game library's native runtime tool once on its own thread, reports
/// its exit status and then ends the process.
public final class RuntimeToolService extends Service {
    private boolean started;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Repeated start commands in the same process and null intents are ignored.
        if (started || intent == null) return START_NOT_STICKY;
        started = true;
        new Thread(() -> {
            int status = 1;
            try {
                // Resolved inside the try, so a failure here is also reported as status 1.
                String library = NativeBridge.gameLibrary(intent);
                System.loadLibrary("SDL2");
                System.loadLibrary(library);
                NativeBridge.initializeService(this);
                NativeBridge.attachChild(intent);
                String[] arguments = intent.getStringArrayExtra("arguments");
                if (arguments == null) arguments = new String[0];
                status = NativeBridge.nativeRunRuntime(library, arguments);
            } catch (Throwable failure) {
                try { System.err.println("Runtime check failed: "
                    + failure.getClass().getSimpleName()); }
                catch (Throwable withoutLogger) { }
                status = 1;
            } finally {
                NativeBridge.reportExit(status);
                stopSelf();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, "ObveLia runtime check").start();
        return START_NOT_STICKY;
    }
}
