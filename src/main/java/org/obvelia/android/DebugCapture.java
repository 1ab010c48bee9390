/*
 * Saves screenshots of a SurfaceView on request in debuggable builds. start schedules a poll on
 * the main looper; after a first delay it runs every 500 ms, looks for a capture-request file in
 * the app's files directory, consumes it and copies the surface with PixelCopy. The copy callback
 * runs on the main thread and paints the overlay view on top. PNG encoding and the file write then
 * run on a dedicated HandlerThread. stop ends the poll chain and lets the worker finish any queued
 * writes before it quits.
 */
package org.obvelia.android;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

final class DebugCapture {
    private final Activity activity;
    private final SurfaceView surface;
    private final View overlay;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final HandlerThread worker = new HandlerThread("ObveLia capture");
    /**
     * Sequence number for file names; incremented only on the worker thread, so one instance
     * writes -0, -1, -2 and so on.
     */
    private int count;
    /**
     * Checked at the start of each poll, so after stop the chain of delayed polls ends at the next
     * tick.
     */
    private boolean stopped;

    private DebugCapture(Activity activity, SurfaceView surface, View overlay)
    {
        this.activity = activity;
        this.surface = surface;
        this.overlay = overlay;
        worker.start();
    }

    static DebugCapture start(Activity activity, SurfaceView surface, View overlay)
    {
        // Returns null in release builds or without a surface, so callers must null-check the
        // result before calling stop.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
            || surface == null) {
            return null;
        }
        DebugCapture capture = new DebugCapture(activity, surface, overlay);
        capture.ui.postDelayed(capture::poll, 1000);
        return capture;
    }

    void stop()
    {
        stopped = true;
        worker.quitSafely();
    }

    private void poll()
    {
        if (stopped) {
            return;
        }
        // Deleting the request file before copying means one request file yields at most one
        // capture.
        File request = new File(activity.getFilesDir(), "capture-request");
        // PixelCopy needs API 24, and a zero-sized surface cannot back a bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.hasWindowFocus()
            && request.exists() && request.delete()
            && surface.getWidth() > 0 && surface.getHeight() > 0) {

            Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(),
                Bitmap.Config.ARGB_8888);
            // The last argument delivers the callback on the main-thread handler, where drawing
            // the overlay view is allowed.
            PixelCopy.request(surface, bitmap, copyResult -> {
                if (copyResult != PixelCopy.SUCCESS) {
                    return;
                }
                // A PixelCopy of a SurfaceView holds only the surface content, so the overlay view
                // is drawn onto the bitmap afterwards, on the main thread that owns the view.
                if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                    overlay.draw(new Canvas(bitmap));
                }
                new Handler(worker.getLooper()).post(() -> {
                    File directory = new File(activity.getFilesDir(), "captures");
                    directory.mkdirs();
                    // A LauncherActivity capture gets the name LauncherActivity-0.png, and a
                    // DirectActivity capture gets DirectActivity-0.png.
                    File output = new File(directory, activity.getClass().getSimpleName()
                        + "-" + count++ + ".png");
                    try (FileOutputStream stream = new FileOutputStream(output)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    }
                    catch (Exception ignored) {
                        // Capture is a development convenience, never game behavior.
                    }
                });
            }, ui);
        }

        // Rescheduled whether or not a capture was taken this tick.
        ui.postDelayed(this::poll, 500);
    }
}
