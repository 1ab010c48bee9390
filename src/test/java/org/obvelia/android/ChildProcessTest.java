package org.obvelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class ChildProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launcher() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    @Test
    public void gameSessionStartsAttachesAndReportsItsClose() throws Exception {
        long[] child = NativeSide.call(() -> NativeBridge.startChild(
                new String[]{"/app/lib/libSly3-Release.so", "--world", "2"}));
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(FlatGameActivity.class.getName(), start.getComponent().getClassName());
        assertArrayEquals(new String[]{"--world", "2"}, start.getStringArrayExtra("arguments"));
        assertEquals("Sly3-Release", start.getStringExtra("program"));
        assertNotNull(start.getParcelableExtra("owner"));
        assertEquals(RuntimeKeeperService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityController<FlatGameActivity> game =
                Robolectric.buildActivity(FlatGameActivity.class, start).setup();
        assertTrue(NativeSide.until(() -> NativeSide.pipes != null));
        assertTrue(NativeBridge.childRunning(child[2]));

        game.get().finish();
        game.pause().stop().destroy();
        assertTrue(NativeSide.until(() -> !NativeBridge.childRunning(child[2])));
        assertEquals("exit reason: Sly3-Release ended without its exit code: its window was closed"
                + " (Back, or swiped away in Recents)", NativeBridge.childExitReason(child[2]));
        assertEquals(1, NativeBridge.childExitCode(child[2]));
    }
}
