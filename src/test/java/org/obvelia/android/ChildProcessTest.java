/*
 * Robolectric tests of how NativeBridge starts child programs and how it reports their ends. Games
 * start as activities, while runtime tools and the extractor start as services; each end is read
 * back as a running flag, an exit code and a worded reason. NativeSide, installed as a shadow,
 * supplies the helpers used throughout. call runs a bridge call and returns an array whose third
 * entry is the child id, and until reports whether a condition came to hold. pipes turns non-null
 * once a game attaches, status sets what a service's run returns, and ran records what it ran.
 * Each test starts from a set-up launcher with the pid fixed, so exit records added to the
 * activity manager match the child.
 */
package org.obvelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowProcess;

/** Games, runtime tools and the extractor started as children, and how their ends are told. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class ChildProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launcher() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Cleared after the launcher's setup, so a non-null value later can only come from the
        // game under test.
        NativeSide.pipes = null;
        // Each child reports this pid as its own.
        ShadowProcess.setPid(4321);
    }

    /**
     * Index 2 of the array call returns is the child id that childRunning, childExitCode and
     * childExitReason take.
     */
    private static long start(String... command) throws Exception {
        return NativeSide.call(() -> NativeBridge.startChild(command))[2];
    }

    /** Starts a game as the launcher does, then its activity as Android does, up to its pid. */
    private long game(String library) throws Exception {
        // The command is the library path followed by its arguments; the name between lib and .so
        // selects the activity.
        long id = start("/app/lib/lib" + library + ".so", "--world", "2");
        // Replays the intent the launcher started into whichever activity class gameActivityFor
        // picks for this library.
        Robolectric.buildActivity(NativeBridge.gameActivityFor(library),
                shadowOf(app).getNextStartedActivity()).setup();
        // The game counts as started only once it has attached and pipes is set.
        assertTrue(NativeSide.until(() -> NativeSide.pipes != null));
        return id;
    }

    /** A game whose process Android ended with this record; the keeper binding drops with it. */
    private long endedByAndroid(int reason, int status) throws Exception {
        // The record's pid matches the one fixed in launcher(), so the bridge can match it to this
        // game.
        long id = game("Sly2-Release");
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setPid(4321).setReason(reason)
                        .setStatus(status).build());
        // Disconnects the first bound service connection, as happens to the keeper binding when
        // the game's process dies.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        return id;
    }

    @Test
    public void gameSessionStartsAttachesAndReportsItsClose() throws Exception {
        long child = start("/app/lib/libSly3-Release.so", "--world", "2");
        // The first activity started is the game; its extras carry the arguments without the
        // library path, the program name and an owner parcelable.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(FlatGameActivity.class.getName(), start.getComponent().getClassName());
        assertArrayEquals(new String[]{"--world", "2"}, start.getStringArrayExtra("arguments"));
        assertEquals("Sly3-Release", start.getStringExtra("program"));
        assertNotNull(start.getParcelableExtra("owner"));
        // A keeper service is started alongside the game.
        assertEquals(RuntimeKeeperService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityController<FlatGameActivity> game =
                Robolectric.buildActivity(FlatGameActivity.class, start).setup();
        assertTrue(NativeSide.until(() -> NativeSide.pipes != null));
        assertTrue(NativeBridge.childRunning(child));
        // Once the game has attached, the next service started is the launcher's keeper.
        assertEquals(LauncherKeeperService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Finishing before destroy makes the end a closed window, which is reported with exit code
        // 1.
        game.get().finish();
        game.pause().stop().destroy();
        assertTrue(NativeSide.until(() -> !NativeBridge.childRunning(child)));
        assertEquals("exit reason: Sly3-Release ended without its exit code: its window was closed"
                + " (Back, or swiped away in Recents)", NativeBridge.childExitReason(child));
        assertEquals(1, NativeBridge.childExitCode(child));
        assertFalse(NativeBridge.childRunning(child));
    }

    @Test
    public void gameWhoseLibrariesCannotLoadTellsTheLauncherWhy() throws Exception {
        long child = start("/app/lib/libSly2-Release.so", "--world", "3");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
                shadowOf(app).getNextStartedActivity());
        // As SDL leaves it when a library fails to load, in a new process that has no owner yet.
        Field broken = SDLActivity.class.getDeclaredField("mBrokenLibraries");
        broken.setAccessible(true);
        broken.setBoolean(game.get(), true);
        Field owner = NativeBridge.class.getDeclaredField("owner");
        owner.setAccessible(true);
        owner.set(null, null);
        game.setup();
        // The child ends without pipes ever being set, because the game never attached.
        assertTrue(NativeSide.until(() -> !NativeBridge.childRunning(child)));
        assertEquals("exit reason: Sly2-Release ended without its exit code: the game's native"
                + " libraries could not be loaded", NativeBridge.childExitReason(child));
        assertEquals(1, NativeBridge.childExitCode(child));
        assertEquals(null, NativeSide.pipes);
    }

    @Test
    public void gameActivityWithoutSessionCloses() {
        // An intent naming a program but with no session started behind it makes the activity
        // finish itself at once.
        GameActivity stray = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("program", "Sly2-Release")).setup().get();
        assertTrue(stray.isFinishing());
        assertEquals(null, NativeSide.pipes);
    }

    private int runService(Class<? extends Service> service, String... command) throws Exception {
        long child = start(command);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Creates the service with the intent the bridge started and delivers one start command,
        // with flags 0 and start id 1.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        assertTrue(NativeSide.until(() -> !NativeBridge.childRunning(child)));
        // A service that ran reports an empty reason, and its exit code is the status its run
        // returned.
        assertEquals("", NativeBridge.childExitReason(child));
        return NativeBridge.childExitCode(child);
    }

    @Test
    public void runtimeToolRunsOnceAndReportsItsStatus() throws Exception {
        NativeSide.status = 3;
        assertEquals(3, runService(RuntimeToolService.class,
                "/app/lib/libSly2-Release.so", "--convert", "in", "out"));
        // The run receives the library name, not its path, followed by the arguments.
        assertEquals("Sly2-Release --convert in out", NativeSide.ran);
    }

    @Test
    public void extractorRunsOnceAndReportsItsStatus() throws Exception {
        NativeSide.status = 5;
        assertEquals(5, runService(ExtractorService.class,
                "/app/lib/libcane-extractor.so", "disc.iso"));
        // The extractor's run is recorded under the word extractor, not under its library name.
        assertEquals("extractor disc.iso", NativeSide.ran);
    }

    @Test
    public void programRulesPickTheLibraryActivityAndRefuseOthers() {
        // The program extra wins over debug-program, and debug-program is used only when program
        // is absent.
        assertEquals("Sly3-Release", NativeBridge.gameLibrary(
                new Intent().putExtra("program", "Sly3-Release").putExtra("debug-program", "Sly1-Release")));
        assertEquals("Sly1-Release", NativeBridge.gameLibrary(
                new Intent().putExtra("debug-program", "Sly1-Release")));
        // An unknown program falls back to the default library, even when debug-program is given;
        // a null intent does the same.
        assertEquals("Sly2-Release", NativeBridge.gameLibrary(
                new Intent().putExtra("program", "Other").putExtra("debug-program", "Sly1-Release")));
        assertEquals("Sly2-Release", NativeBridge.gameLibrary(null));
        // Only the default library gets GameActivity; the others shown get FlatGameActivity.
        assertEquals(GameActivity.class, NativeBridge.gameActivityFor("Sly2-Release"));
        assertEquals(FlatGameActivity.class, NativeBridge.gameActivityFor("Bentley-Release"));
        assertEquals(FlatGameActivity.class, NativeBridge.gameActivityFor("Sly1-Release"));
        // Neither an unknown library nor a tool flag on one is started.
        assertThrows(IOException.class, () -> NativeBridge.startChild(
                new String[]{"/app/lib/libOther.so", "--version"}));
        // An empty command is refused as well, and neither refusal starts any service.
        assertThrows(IOException.class, () -> NativeBridge.startChild(new String[0]));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelledChildEndsAsTerminatedWithoutReason() throws Exception {
        long id = game("Sly2-Release");
        // Cancels a game that has attached.
        NativeBridge.cancelChild(id);
        assertFalse(NativeBridge.childRunning(id));
        assertEquals("", NativeBridge.childExitReason(id));
        // A cancelled child reports 143 on the first read, which is 128 plus SIGTERM's 15, and 1
        // on a second read.
        assertEquals(143, NativeBridge.childExitCode(id));
        assertEquals(1, NativeBridge.childExitCode(id));
    }

    @Test
    public void exitWithoutCodeIsToldFromAndroidsRecord() throws Exception {
        long crash = endedByAndroid(ApplicationExitInfo.REASON_CRASH_NATIVE, 11);
        assertFalse(NativeBridge.childRunning(crash));
        assertEquals("crash: Sly2-Release crashed: native crash, signal 11 (segmentation fault)"
                + " (Android's record)", NativeBridge.childExitReason(crash));
        // 139 is 128 plus the signal 11 in the record.
        assertEquals(139, NativeBridge.childExitCode(crash));

        long closed = endedByAndroid(ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        assertEquals("exit reason: Android closed Sly2-Release: low memory: Android closed it to"
                + " free memory", NativeBridge.childExitReason(closed));
        // A low-memory kill reports 137, the same code as signal 9.
        assertEquals(137, NativeBridge.childExitCode(closed));
    }

    private static String[] describe(int reason, int status, String description) {
        // Builds a bare exit record with only the reason, status and description set.
        return NativeBridge.describeExit(ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setStatus(status).setDescription(description).build());
    }

    @Test
    public void exitRecordsAreWorded() {
        // Each result is four strings, and the last one is the wording; signal statuses are named,
        // as with 9 and 6.
        assertArrayEquals(new String[]{"0", "2", "9", "signal 9 (killed)"},
                describe(ApplicationExitInfo.REASON_SIGNALED, 9, null));
        assertArrayEquals(new String[]{"1", "2", "6", "signal 6 (abort)"},
                describe(ApplicationExitInfo.REASON_SIGNALED, 6, ""));
        // A non-empty description is added to the wording in square brackets.
        assertArrayEquals(new String[]{"0", "3", "0",
                        "low memory: Android closed it to free memory [lmkd]"},
                describe(ApplicationExitInfo.REASON_LOW_MEMORY, 0, "lmkd"));
        assertArrayEquals(new String[]{"1", "6", "0", "not responding (ANR)"},
                describe(ApplicationExitInfo.REASON_ANR, 0, null));
        // An unknown reason is worded with its number and status, and its description is cut to
        // 160 characters.
        String[] unknown = describe(99, 7, "x".repeat(200));
        assertEquals("Android's exit reason 99, status 7 [" + "x".repeat(160) + "]", unknown[3]);
        // Signal 1 gets no name here.
        assertEquals("", NativeBridge.signalName(1));
    }

    @Test
    public void gameArgumentsComeFromTheExtraOrInDebugBuildsFromOneString() {
        Intent intent = new Intent().putExtra("arguments", new String[]{"--a b"})
                .putExtra("debug-arguments", "  -a   -b ");
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).get();
        // In a build that is not debuggable, only the arguments extra is read, and its items are
        // kept whole.
        assertArrayEquals(new String[]{"--a b"}, game.getArguments());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // In a debuggable build, debug-arguments takes over and is split on runs of whitespace,
        // with the ends trimmed.
        assertArrayEquals(new String[]{"-a", "-b"}, game.getArguments());
        intent.putExtra("debug-arguments", "   ");
        // A string of only blanks gives one empty argument, not none.
        assertArrayEquals(new String[]{""}, game.getArguments());
        intent.removeExtra("debug-arguments");
        intent.removeExtra("arguments");
        // With neither extra present, the result is an empty array.
        assertArrayEquals(new String[0], game.getArguments());
    }
}
