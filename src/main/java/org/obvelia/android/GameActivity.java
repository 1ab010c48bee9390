package org.obvelia.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import org.libsdl.app.SDLActivity;

/// Hosts one running game; its process ends with the activity.
public class GameActivity extends SDLActivity {
    /**
     * Static and volatile because it is read outside this instance. Every onCreate clears it.
     */
    static volatile boolean visibleRequested;

    /**
     * Process-wide flag, so a later stray activity can tell that a session lives in this process
     * and must not kill it.
     */
    private static volatile boolean sessionAttached;

    private ServiceConnection launcherKeeper;
    private boolean stray;
    private DebugCapture capture;
    private TouchControls controls;
    private PowerManager.OnThermalStatusChangedListener thermalListener;
    private Object backCallback;
    private volatile boolean nativeShutdownRequested;
    /// Why the window closed, when known before `onDestroy()`.
    private volatile String closeReason;

    @Override protected String[] getLibraries()
    {
        // The game library name comes from the launch intent. It must match what
        // NativeBridge.gameLibrary returns elsewhere.
        return new String[]{ "SDL2", NativeBridge.gameLibrary(getIntent()) };
    }

    /// Whether the device is a Meta/Oculus headset.
    static boolean vrHeadset()
    {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null
            && (manufacturer.equalsIgnoreCase("Oculus")
             || manufacturer.equalsIgnoreCase("Meta"));
    }

    boolean immersiveOnHeadset() {
        return immersive() && vrHeadset();
    }

    @Override protected String[] getArguments()
    {
        /// Debuggable builds may pass a space-separated argument string instead.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            String debug = getIntent().getStringExtra("debug-arguments");
            // "  -a   -b " becomes ["-a", "-b"]. An empty or all-space string gives one empty
            // argument.
            if (debug != null) return debug.trim().split(" +");
        }
        String[] arguments = getIntent().getStringArrayExtra("arguments");
        return arguments != null ? arguments : new String[0];
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Only debuggable builds honour debug-arguments. Such a start skips the launcher session.
        boolean debugStart = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
            && getIntent().getStringExtra("debug-arguments") != null;

        /// If SDL could not load the libraries, report the failure to the
        /// launcher instead of leaving it waiting, and run nothing else.
        super.onCreate(savedInstanceState);

        // Nothing after super.onCreate may run on broken libraries. The fields stay null, and
        // onDestroy null-checks them.
        if (mBrokenLibraries) {
            NativeBridge.takeOwner(getIntent());
            NativeBridge.reportExit(1, "the game's native libraries could not be loaded");
            return;
        }

        try {
            /// Reset the presentation flag for this launch.
            visibleRequested = false;
            // Records the concrete subclass, such as FlatGameActivity, for native code.
            NativeBridge.gameActivity = getClass();

            /// The game's native thread is not blocked while the activity is paused.
            SDLActivity.nativeSetenv("SDL_ANDROID_BLOCK_ON_PAUSE", "0");

            NativeBridge.initialize(this);

            /// Pick the orientation for the current desktop state; see DesktopMode.
            DesktopMode.apply(this);

            /// Outside a debug start, the activity needs a launcher session.
            if (!debugStart && getIntent().getBundleExtra("channel") == null) {
                stray = true;
                System.err.println("GameActivity started without a session: closed");
                finish();
                return;
            }
            if (!debugStart) {
                NativeBridge.attachChild(getIntent());
                // Set only after attachChild succeeds, so a failed attach leaves it false.
                sessionAttached = true;
            }

            /// Binding to the launcher's keeper service reveals when the
            /// launcher's process ends.
            Intent keeper = new Intent(this, LauncherKeeperService.class);
            launcherKeeper = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
                @Override public void onServiceDisconnected(ComponentName name)
                {
                    /// The keeper lives in the launcher's process, so losing it
                    /// means the launcher has ended; close the game with it.
                    closeReason = "the launcher's process ended (Android closed it)";
                    finish();
                }
            };
            // BIND_AUTO_CREATE starts the keeper if needed. A disconnect then means the launcher
            // process is gone.
            bindService(keeper, launcherKeeper,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

            /// Forward the thermal status to native code so throttling can be
            /// told apart from an engine stall.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                if (power != null) {
                    thermalListener = NativeBridge::nativeThermalStatus;
                    power.addThermalStatusListener(getMainExecutor(), thermalListener);
                    // Sends the current status at once as well as on later changes.
                    NativeBridge.nativeThermalStatus(power.getCurrentThermalStatus());
                }
            }

            controls = new TouchControls(this);
            // The controls cover the whole layout above the surface.
            mLayout.addView(controls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Null outside debuggable builds.
            capture = DebugCapture.start(this, mSurface, controls);

            /// For this game, forward the system Back gesture as a short Back
            /// key press, releasing the key on a separate timer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && "Bentley-Release".equals(NativeBridge.gameLibrary(getIntent()))) {
                final Handler callbackHandler = new Handler(Looper.getMainLooper());
                OnBackInvokedCallback callback = () -> {
                    SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_BACK);
                    // The key-up follows 120 ms later, so the game sees a short press rather than
                    // a simultaneous down and up.
                    callbackHandler.postDelayed(
                        () -> SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_BACK), 120);
                };
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
                // Held as Object and cast back only behind the API 33 check in onDestroy.
                backCallback = callback;
            }
        } catch (Exception e) {
            System.err.println("Cannot attach the private launcher session pipes");
            NativeBridge.reportExit(1, "the game could not connect to the launcher ("
                + e.getMessage() + ")");
            finish();
        }
    }

    @Override protected void onNewIntent(Intent intent)
    {
        /// The new intent is not retained.
        super.onNewIntent(intent);
    }

    @Override protected void onPause()
    {
        // Releases held touches so no input stays pressed while paused.
        if (controls != null) controls.release();
        /// Only a deliberate finish is reported as a close; a stray activity
        /// has no session to report to.
        if (isFinishing() && !stray) {
            NativeBridge.reportClosing();
        }
        super.onPause();
    }

    void prepareNativeShutdown()
    {
        nativeShutdownRequested = true;
    }

    /// Once native shutdown is requested, the native thread is no longer paused.
    @Override protected void pauseNativeThread()
    {
        // Keeps the native thread running so it can finish its shutdown.
        if (!nativeShutdownRequested) super.pauseNativeThread();
    }

    @Override protected void onResume()
    {
        // Set before super.onResume so SDL's resume does not wait for a window focus the headset
        // may never report.
        if (immersiveOnHeadset()) {
            mHasFocus = true;
        }
        super.onResume();
        DesktopMode.apply(this);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        if (immersiveOnHeadset()) {
            hasFocus = true;
        }
        // After native shutdown is requested, focus changes no longer reach SDL.
        if (!nativeShutdownRequested) super.onWindowFocusChanged(hasFocus);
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

    @Override public void setOrientationBis(int width, int height, boolean resizable, String hint)
    {
        /// Re-apply the desktop orientation after SDL's own request.
        super.setOrientationBis(width, height, resizable, hint);
        DesktopMode.apply(this);
    }

    void setTouchControlsVisible(boolean visible)
    {
        if (controls != null) {
            controls.setInputFamilyVisible(visible);
        }
    }

    void setTouchContext(int family)
    {
        if (controls != null) {
            controls.setGameContext(family);
        }
    }

    @Override protected void onDestroy()
    {
        if (stray) {
            /// An activity started without a session only kills the process
            /// when no session was ever attached in it.
            super.onDestroy();
            // Another instance may have attached a session in this process. Killing it would end
            // that game.
            if (!sessionAttached) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return;
        }

        if (controls != null) controls.close();
        if (capture != null) capture.stop();
        if (backCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                (OnBackInvokedCallback)backCallback);
        }
        if (thermalListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) power.removeThermalStatusListener(thermalListener);
        }
        if (launcherKeeper != null) {
            try { unbindService(launcherKeeper); }
            catch (IllegalArgumentException alreadyUnbound) { }
        }

        /// Captured before SDLActivity's teardown.
        boolean closedByUser = isFinishing();
        // A configuration-change recreation is still followed by the kill below; it only changes
        // the reported cause.
        boolean recreation = isChangingConfigurations();
        super.onDestroy();

        /// Report an exit the native side never announced, with the likeliest cause.
        if (!NativeBridge.exitWasReported()) {
            // Order of precedence: the recorded reason, then a user close, then a system close,
            // with a display change noted.
            String cause = closeReason != null ? closeReason : closedByUser
                ? "its window was closed (Back, or swiped away in Recents)"
                : "Android closed its window" + (recreation ? " (a display change)" : "");
            NativeBridge.reportExit(1, cause);
        }

        /// End the process rather than leave native game code loaded.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Default for GameActivity; FlatGameActivity returns false.
     */
    protected boolean immersive()
    {
        return true;
    }
}
