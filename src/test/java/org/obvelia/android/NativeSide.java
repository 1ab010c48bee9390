package org.obvelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the native side in tests: records what reaches NativeBridge's native methods, returns the
 * status a tool or the extractor ends with, and calls NativeBridge from a thread of its own.
 */
@Implements(NativeBridge.class)
public class NativeSide {
    static volatile int status;
    static volatile String ran;
    static volatile int[] pipes;
    static volatile String files;
    static volatile boolean touchDown;
    static volatile float[] axes;
    static volatile boolean[] buttons;

    @Implementation
    protected static void nativeInitialize(String files, String nativeLibraries) {
        NativeSide.files = files;
    }

    @Implementation
    protected static void nativeAttachPipes(int stdin, int stdout) {
        pipes = new int[]{stdin, stdout};
    }

    @Implementation
    protected static int nativeRunRuntime(String library, String[] arguments) {
        ran = library + " " + String.join(" ", arguments);
        return status;
    }

    @Implementation
    protected static int nativeRunExtractor(String[] arguments) {
        ran = "extractor " + String.join(" ", arguments);
        return status;
    }

    @Implementation
    protected static void nativeTouch(boolean down, float[] axes, boolean[] buttons) {
        touchDown = down;
        NativeSide.axes = axes.clone();
        NativeSide.buttons = buttons.clone();
    }

    /** SDL's native pause and resume, counted. */
    @Implements(SDLActivity.class)
    public static class Sdl extends ShadowActivity {
        static volatile int pauses;
        static volatile int resumes;

        @Implementation
        protected static void nativePause() {
            pauses++;
        }

        @Implementation
        protected static void nativeResume() {
            resumes++;
        }
    }

    /** Runs a call on a thread of its own, as the native side does, while the main looper runs. */
    static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "native").start();
        until(task::isDone);
        return task.get();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
