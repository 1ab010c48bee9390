/*
 * Checks LauncherActivity under the NativeSide shadow. The tests check that the manifest's
 * launcher is this class and passes the files folder to the native side on setup. They check that
 * resuming brings a running game's activity back to the front unless the game asked for the
 * launcher. They also check how the requested orientation follows multi-window and desk modes.
 */
package org.obvelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The launcher as the home screen starts it, and what it does on resume and desktop changes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void manifestLauncherSetsUpTheNativeSide() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolution goes through the manifest, so this fails if another activity is marked as the
        // launcher.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(LauncherActivity.class.getName(), resolved.activityInfo.name);
        // Cleared first so the assertion below shows that setup itself recorded the files folder.
        NativeSide.files = null;
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main)
                .setup().get();
        assertEquals(app.getFilesDir().getAbsolutePath(), NativeSide.files);
        assertArrayEquals(new String[0], launcher.getArguments());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                launcher.getRequestedOrientation());
        ViewGroup content = launcher.findViewById(android.R.id.content);
        // The content frame holds a layout whose first child must be the SurfaceView.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof SurfaceView);
    }

    @Test
    public void runningGameComesBackUnlessTheGameAskedForTheLauncher() throws Exception {
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        // NativeSide.call runs startChild as the native side would; the start it causes is
        // consumed next, so later checks see only what resume starts.
        NativeSide.call(() -> NativeBridge.startChild(new String[]{"/lib/libSly2-Release.so"}));
        shadowOf(app).getNextStartedActivity();

        launcher.pause().resume();
        // Main-looper time is advanced 300 ms so any delayed bring-back has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        // The flag brings the existing game activity forward rather than starting a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        shadowOf(app).clearNextStartedActivities();
        // The game-asked extra arrives through newIntent; resume must then start nothing and strip
        // the extra from the launcher's intent.
        launcher.pause().newIntent(new Intent().putExtra("game-asked", true)).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(launcher.get().getIntent().hasExtra("game-asked"));
    }

    @Test
    public void desktopPresentationsLeaveTheOrientationToAndroid() {
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        shadowOf(launcher).setInMultiWindowMode(true);
        // The callback is called directly once the shadow reports multi-window mode.
        launcher.onMultiWindowModeChanged(true, launcher.getResources().getConfiguration());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                launcher.getRequestedOrientation());
        shadowOf(launcher).setInMultiWindowMode(false);
        // SDL's own request is overridden again outside desktop presentations.
        launcher.setOrientationBis(400, 800, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                launcher.getRequestedOrientation());

        // The desk qualifier gives the configuration a desk UI mode, which after the configuration
        // change counts as a desktop presentation.
        RuntimeEnvironment.setQualifiers("+desk");
        controller.configurationChange(app.getResources().getConfiguration());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                launcher.getRequestedOrientation());
    }
}
