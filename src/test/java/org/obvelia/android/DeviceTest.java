/*
 * Robolectric tests of NativeBridge's static calls into Android, made while a launcher is running.
 * They cover package updates, storage folders and all-files access, pinned shortcuts and direct
 * starts, and moving between the game and launcher windows. They also check that the runtime stays
 * resumed through shutdown, and cover vibration, opening links, OpenXR runtime detection and debug
 * screen capture. Most checks make a call, then use started() to idle the main looper and read the
 * next activity started. They then assert on that activity's action, extras and flags.
 */
package org.obvelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The launcher's calls into Android: update, storage, shortcuts, windows, device, capture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LauncherActivity launcher;

    @Before
    public void launcher() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private Intent started() {
        // Idles the main looper first, because some starts are posted to it rather than made at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateIsCommittedAndItsOutcomeShown() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        // Only the file's existence and size matter here; its contents are zeros.
        Files.write(apk.toPath(), new byte[1000]);
        // Without permission to install packages, the call returns a prompt and opens the matching
        // settings screen.
        assertTrue(NativeBridge.installPackage(apk.getPath()).startsWith("Allow ObveLia to install"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // An empty string means the install session was committed.
        assertEquals("", NativeBridge.installPackage(apk.getPath()));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        // The installer answers through the session's callback.
        PendingIntent callback = PendingIntent.getBroadcast(app, session.getSessionId(),
                new Intent(app, InstallResultReceiver.class).setAction(NativeBridge.INSTALL_ACTION),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result proves the bridge registered one with the session id as its request
        // code.
        assertNotNull(callback);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action leads to the installer's confirm intent being started.
        callback.send(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent shown = started();
        assertEquals(confirm.getAction(), shown.getAction());
        // A new task flag is needed to start an activity from outside an activity.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A failure is shown as a toast carrying the installer's status message.
        callback.send(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ObveLia could not be updated: signatures differ",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageFoldersAndAllFilesAccess() {
        // The device's shared storage volume, not yet open to the app.
        ShadowEnvironment.addExternalDir("shared");
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // MODE_ERRORED denies all-files access for this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        String[] folders = NativeBridge.externalFolders();
        // Without access, the first entry is the app's own external files folder and the second is
        // the volume name.
        assertEquals(app.getExternalFilesDirs(null)[0].getAbsolutePath(), folders[0]);
        assertEquals("primary", folders[1]);
        assertFalse(NativeBridge.allFilesAccess());
        NativeBridge.requestAllFilesAccess();
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings intent targets this package by its package URI.
        assertEquals(Uri.parse("package:org.obvelia.android"), settings.getData());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(NativeBridge.allFilesAccess());
        folders = NativeBridge.externalFolders();
        // With access, the third entry is a root containing the app's Android/data folder, and the
        // fourth is the added shared directory.
        assertTrue(folders[0].startsWith(folders[2] + "/Android/data/"));
        assertEquals("shared", folders[3]);
    }

    @Test
    public void shortcutsAndStartsCarryTheArguments() {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        String[] arguments = {"--play", "Sly2"};
        // An empty icon byte array is accepted.
        assertTrue(NativeBridge.pinShortcut("game", "Sly 2", new byte[0], arguments));
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("Sly 2", pinned.getShortLabel());
        assertEquals(DirectActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        // The pinned shortcut opens DirectActivity with the same arguments.
        assertArrayEquals(arguments, pinned.getIntent().getStringArrayExtra("arguments"));

        assertTrue(NativeBridge.startApp(arguments));
        Intent direct = started();
        assertEquals(DirectActivity.class.getName(), direct.getComponent().getClassName());
        assertArrayEquals(arguments,
                Robolectric.buildActivity(DirectActivity.class, direct).get().getArguments());
        // Empty arguments open the launcher instead of DirectActivity.
        assertTrue(NativeBridge.startApp(new String[0]));
        assertEquals(LauncherActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void windowSwitchingBringsTheRightActivityForward() {
        NativeBridge.gameActivity = FlatGameActivity.class;
        NativeBridge.showGame();
        Intent game = started();
        assertEquals(FlatGameActivity.class.getName(), game.getComponent().getClassName());
        // REORDER_TO_FRONT brings an existing game activity forward instead of creating a new one.
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(GameActivity.visibleRequested);

        NativeBridge.showLauncher();
        Intent back = started();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        // The launcher learns through this extra that the game asked for it.
        assertTrue(back.getBooleanExtra("game-asked", false));
        assertFalse(GameActivity.visibleRequested);

        // Once a DirectActivity exists, showLauncherWindow brings it forward instead of the
        // launcher.
        Robolectric.buildActivity(DirectActivity.class).setup();
        NativeBridge.showLauncherWindow();
        Intent window = started();
        assertEquals(DirectActivity.class.getName(), window.getComponent().getClassName());
        assertTrue(window.getBooleanExtra("game-asked", false));
    }

    @Test
    @Config(shadows = NativeSide.Sdl.class)
    public void runtimeShutdownResumesTheGameAndKeepsItRunningThroughPause() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The build is marked debuggable so that the empty debug-arguments extra is read.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("debug-arguments", "")).setup();
        int resumes = NativeSide.Sdl.resumes;
        NativeBridge.prepareRuntimeShutdown();
        // prepareRuntimeShutdown resumes SDL exactly once.
        assertEquals(resumes + 1, NativeSide.Sdl.resumes);
        int pauses = NativeSide.Sdl.pauses;
        game.pause();
        // After that, pausing the activity does not pause SDL.
        assertEquals(pauses, NativeSide.Sdl.pauses);
    }

    @Test
    public void deviceHelpers() {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        shadowOf(vibrator).setHasAmplitudeControl(true);
        // The first call leaves the vibrator running with 1 ms recorded; the second call cancels
        // it.
        NativeBridge.vibrate(300, 0);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1, shadowOf(vibrator).getMilliseconds());
        NativeBridge.vibrate(0, 50);
        assertTrue(shadowOf(vibrator).isCancelled());

        NativeBridge.openUrl("https://example.org/news");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
        // With activity checks on, a start that no activity can handle fails, and a toast appears
        // instead.
        shadowOf(app).checkActivities(true);
        NativeBridge.openUrl("https://example.org/news");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No browser is available", ShadowToast.getTextOfLatestToast());

        // Only the manufacturer field changes between these checks, and it alone decides each
        // answer.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        assertFalse(NativeBridge.openXrRuntimeInstalled());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HTC Corporation");
        assertTrue(NativeBridge.openXrRuntimeInstalled());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Oculus");
        assertTrue(NativeBridge.openXrRuntimeInstalled());
    }

    @Test
    public void debugBuildsCaptureTheScreenOnRequest() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LauncherActivity debug = Robolectric.buildActivity(LauncherActivity.class).setup()
                .windowFocusChanged(true).get();
        // An empty request file in the files folder asks for a capture.
        new File(debug.getFilesDir(), "capture-request").createNewFile();
        // The capture is named after the activity class, with an index starting at 0.
        File capture = new File(debug.getFilesDir(), "captures/LauncherActivity-0.png");
        // The first poll comes a second after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(NativeSide.until(capture::isFile));
        // The request file is deleted once the capture has been taken.
        assertFalse(new File(debug.getFilesDir(), "capture-request").exists());
    }
}
