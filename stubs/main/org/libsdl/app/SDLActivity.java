/*
 * Stand-in for SDL2's Android Java layer (org.libsdl.app.SDLActivity) and its native library,
 * which this repository does not hold. It has only the members the app calls: it loads the
 * libraries, sets up a full-window surface in a layout, runs the main library's native main on a
 * thread of its own, and pauses and resumes the native side with the activity. SDL's own entry
 * points stay native; the native libraries themselves are not here (see the README).
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    /** Set when one of getLibraries() could not be loaded; nothing else is then set up. */
    protected boolean mBrokenLibraries;
    /** Whether the window has focus; the native side is resumed only with it. */
    protected boolean mHasFocus;
    /** The surface the native side draws on, filling mLayout. */
    protected SurfaceView mSurface;
    /** The content view; overlays are added to it above mSurface. */
    protected ViewGroup mLayout;

    /** Libraries to load in order; the last one holds the native main. */
    protected String[] getLibraries()
    {
        return new String[]{ "SDL2", "main" };
    }

    /** Arguments handed to the native main. */
    protected String[] getArguments()
    {
        return new String[0];
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] libraries = getLibraries();
        try {
            for (String library : libraries) System.loadLibrary(library);
        } catch (UnsatisfiedLinkError | SecurityException broken) {
            System.err.println("SDL: cannot load the native libraries: " + broken.getMessage());
            mBrokenLibraries = true;
            return;
        }
        mSurface = new SurfaceView(this);
        mLayout = new FrameLayout(this);
        mLayout.addView(mSurface, new ViewGroup.LayoutParams(-1, -1));
        setContentView(mLayout);
        String main = "lib" + libraries[libraries.length - 1] + ".so";
        String[] arguments = getArguments();
        // The activity stays open when the native main returns.
        new Thread(() -> nativeRunMain(main, "SDL_main", arguments), "SDLThread").start();
    }

    @Override protected void onPause()
    {
        super.onPause();
        if (!mBrokenLibraries) pauseNativeThread();
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (!mBrokenLibraries && mHasFocus) nativeResume();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        if (!mBrokenLibraries && hasFocus) nativeResume();
    }

    protected void pauseNativeThread()
    {
        nativePause();
    }

    /** The orientation the native side asks for: from the hint's words, else from the size. */
    public void setOrientationBis(int width, int height, boolean resizable, String hint)
    {
        boolean landscape = hint != null && hint.contains("Landscape");
        boolean portrait = hint != null && hint.contains("Portrait");
        if (!landscape && !portrait) {
            landscape = width > height;
            portrait = !landscape;
        }
        setRequestedOrientation(resizable || landscape && portrait
            ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            : landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static native int nativeRunMain(String library, String function, Object arguments);
    public static native void nativePause();
    public static native void nativeResume();
    public static native void nativeSetenv(String name, String value);
    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);
}
