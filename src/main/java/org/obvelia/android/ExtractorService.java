/*
 * Loads SDL2 and cane-extractor on a background thread and hands the service and start intent to
 * NativeBridge. The native call's return value becomes the exit status, and any Throwable,
 * including a failed load, becomes status 1. The finally block always reports the status and kills
 * the process, so each process runs at most one extraction.
 */
package org.obvelia.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/// Runs the native extractor once on its own thread, reports its exit status
/// and then ends the process.
public final class ExtractorService extends Service {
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
        // A repeated start command in the same process is ignored, and so is a null intent.
        if (started || intent == null) return START_NOT_STICKY;
        started = true;
        new Thread(() -> {
            int status = 1;
            try {
                System.loadLibrary("SDL2");
                System.loadLibrary("cane-extractor");
                NativeBridge.initializeService(this);
                NativeBridge.attachChild(intent);
                String[] arguments = intent.getStringArrayExtra("arguments");
                // A missing extra runs the extractor with no arguments.
                if (arguments == null) arguments = new String[0];
                status = NativeBridge.nativeRunExtractor(arguments);
            } catch (Throwable failure) {
                try { System.err.println("Android extractor failed: "
                    + failure.getClass().getSimpleName()); }
                catch (Throwable withoutLogger) { }
                status = 1;
            } finally {
                NativeBridge.reportExit(status);
                stopSelf();
                // Killing the process unloads the native libraries, so a later start begins in a
                // fresh process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, "ObveLia native extractor").start();
        return START_NOT_STICKY;
    }
}
