/*
 * Runs the launcher's native library on SDL and keeps NativeBridge in step with the activity's
 * lifecycle. onCreate initializes the bridge and, in debuggable builds, starts DebugCapture
 * without an overlay. onResume sets the resumed flag and asks the bridge to resume a running game,
 * and onActivityResult forwards results to native code. Every configuration, multi-window or SDL
 * orientation change runs DesktopMode.apply after the superclass, so the desktop orientation
 * choice is the last one requested.
 */
package org.obvelia.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.libsdl.app.SDLActivity;

/// Hosts the ObveLia launcher.
public class LauncherActivity extends SDLActivity {
    volatile boolean resumed;

    private DebugCapture capture;

    @Override protected String[] getLibraries()
    {
        return new String[]{ "SDL2", "obvelia" };
    }

    @Override protected String[] getArguments()
    {
        String[] arguments = getIntent().getStringArrayExtra("arguments");
        return arguments != null ? arguments : new String[0];
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With broken libraries nothing is initialized and capture stays null, so onDestroy's null
        // check skips stop.
        if (mBrokenLibraries) {
            return;
        }
        /// The launcher does not block in onPause waiting for its native thread.
        SDLActivity.nativeSetenv("SDL_ANDROID_BLOCK_ON_PAUSE", "0");
        NativeBridge.initialize(this);
        DesktopMode.apply(this);
        capture = DebugCapture.start(this, mSurface, null);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        /// Forward activity results to native code.
        super.onActivityResult(requestCode, resultCode, data);
        NativeBridge.selectionResult(requestCode, resultCode, data);
    }

    @Override protected void onResume()
    {
        super.onResume();
        DesktopMode.apply(this);

        // The flag is set only after super.onResume and the orientation update, just before a
        // running game is resumed.
        resumed = true;
        NativeBridge.resumeRunningGame(this);
    }

    @Override protected void onPause()
    {
        resumed = false;
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Later getIntent calls, including getArguments, read the new intent's extras.
        super.onNewIntent(intent);
        /// Replace the stale launch extras with those of the new intent.
        setIntent(intent);
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        DesktopMode.apply(this);
    }

    @Override public void onMultiWindowModeChanged(boolean inMultiWindowMode, Configuration cfg)
    {
        super.onMultiWindowModeChanged(inMultiWindowMode, cfg);
        DesktopMode.apply(this);
    }

    @Override protected void onDestroy()
    {
        // Polling stops before SDL's teardown begins.
        if (capture != null) capture.stop();
        super.onDestroy();
    }

    @Override public void setOrientationBis(int width, int height, boolean resizable, String hint)
    {
        super.setOrientationBis(width, height, resizable, hint);
        DesktopMode.apply(this);
    }
}
