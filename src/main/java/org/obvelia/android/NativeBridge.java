/*
 * Static glue between native code and Android, used both in the launcher process and in the game,
 * tool and extractor processes it starts. startChild picks an activity or service from the command
 * and puts a binder holding two pipe ends in the intent. In the child, attachChild pulls those
 * pipe ends out and reports its pid, a liveness token and later its exit code through a
 * ResultReceiver. The launcher then polls childRunning, childExitCode and childExitReason by the
 * returned id. Imports follow a second path: a picker is posted, selectionResult copies on a
 * worker thread, and native code polls the matching status method.
 */
package org.obvelia.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.libsdl.app.SDLActivity;

public final class NativeBridge {
    /**
     * Android calls that must run on the main thread are posted here. startChild also makes it the
     * ResultReceiver's thread, so every Child update from a child's events happens on the main
     * thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Result codes a child process sends to its owner ResultReceiver: its pid with a liveness
     * token, its final exit code, and a notice that it is closing.
     */
    static final int EVENT_PID = 1;
    static final int EVENT_EXIT = 2;
    static final int EVENT_CLOSING = 3;
    /**
     * Request codes passed to startActivityForResult; selectionResult routes each picker result by
     * these values and sends the two hackpack codes on to hackpackResult.
     */
    static final int PICK_ISO = 301;
    static final int PICK_MOD = 302;
    static final int PICK_DRIVER = 303;
    static final int PICK_HACKPACK_FILES = 304;
    static final int PICK_HACKPACK_TREE = 305;
    /** openFolder's tree picker; selectionResult ignores its answer. */
    static final int PICK_FOLDER = 306;
    /**
     * Action set on the broadcast intent that an install session reports its outcome to.
     */
    static final String INSTALL_ACTION = "org.obvelia.android.INSTALL_RESULT";

    /**
     * Set only by initialize; methods that need an activity, such as the pickers and window calls,
     * return early while it is null.
     */
    private static volatile Activity activity;
    /**
     * The first context given to either initializer. Methods that only need a Context fall back to
     * it when no activity is set, so they also work in a service process.
     */
    private static volatile Context starter;
    private static volatile boolean downloadCancelled;
    /**
     * Per-process guard that lets reportExit send at most one EVENT_EXIT; attachChild clears it
     * for a new session.
     */
    private static volatile boolean reportedExit;
    /**
     * The launcher's receiver, taken from the intent in attachChild; null means there is no
     * launcher to report to.
     */
    private static volatile ResultReceiver owner;

    /**
     * Ids start at 1 and only grow, so a later child in this process never reuses an id.
     */
    private static final AtomicLong NEXT_CHILD = new AtomicLong(1);
    /**
     * Children by id; only childExitCode removes an entry.
     */
    private static final ConcurrentHashMap<Long, Child> CHILDREN = new ConcurrentHashMap<>();

    /**
     * Activity class of the latest game started; showGame and resumeRunningGame bring this class
     * forward.
     */
    static volatile Class<? extends GameActivity> gameActivity = GameActivity.class;

    /**
     * Program names, taken from the library file name, that startChild accepts as games.
     */
    static final Set<String> GAMES = new HashSet<>(Arrays.asList(
            "Sly1-Release", "Sly2-Release", "Sly3-Release", "Bentley-Release"));

    /**
     * The game library the intent asks for, or Sly 2 when it names none of {@link #GAMES}.
     */
    static String gameLibrary(Intent intent) {
        // "program" wins, and "debug-program" is read only when "program" is absent, so a present
        // but unknown "program" gives Sly2-Release. Example: program "Sly3-Release" returns that
        // name; program absent with debug-program "Foo" returns "Sly2-Release".
        String choice = intent == null ? null : intent.getStringExtra("program");
        if (choice == null && intent != null) {
            choice = intent.getStringExtra("debug-program");
        }
        return choice != null && GAMES.contains(choice) ? choice : "Sly2-Release";
    }

    /**
     * Sly 1, Sly 3 and Bentley run in the flat game activity; everything else in the default one.
     */
    static Class<? extends GameActivity> gameActivityFor(String program) {
        return "Sly3-Release".equals(program) || "Sly1-Release".equals(program)
                || "Bentley-Release".equals(program)
                ? FlatGameActivity.class : GameActivity.class;
    }

    private NativeBridge() {}

    /** True while the process is listed as running, and also when that cannot be told. */
    private static boolean siblingAlive(int pid) {
        // A missing context, service or list, or any thrown exception, answers true. childRunning
        // therefore marks a child gone only when its pid is plainly absent from the list.
        Context ctx = activity != null ? activity : starter;
        if (ctx == null) return true;
        try {
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                    manager == null ? null : manager.getRunningAppProcesses();
            if (processes == null) return true;
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) return true;
            }
            return false;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * One state per import kind. Each select or import call swaps in a fresh object, and the
     * status methods read whichever object is current.
     */
    private static volatile ImportState iso = new ImportState();
    private static volatile ImportState hackpack = new ImportState();
    private static volatile ImportState mod = new ImportState();
    private static volatile ImportState driver = new ImportState();
    /**
     * Never transacted on. It exists so the launcher can link to its death, which fires when this
     * process dies however it ends.
     */
    private static final android.os.Binder ALIVE = new android.os.Binder();

    /**
     * Both contexts are set before nativeInitialize, so they are in place when native code gets
     * control.
     */
    static void initialize(Activity context) {
        activity = context;
        starter = context;
        // Resolve the external storage folders off the main thread.
        Thread warmup = new Thread(() -> {
            try { context.getExternalFilesDirs(null); } catch (RuntimeException ignored) {}
        }, "ObveLia storage");
        // Nothing joins this thread and its result is discarded; only the side effect of resolving
        // the folders is wanted.
        warmup.start();
        nativeInitialize(context.getFilesDir().getAbsolutePath(),
                context.getApplicationInfo().nativeLibraryDir);
    }

    /**
     * Used by service processes, where activity stays null, so only the Context-based methods work
     * there.
     */
    static void initializeService(Context service) {
        if (starter == null) {
            // Keep a context that was set earlier.
            starter = service;
        }
        nativeInitialize(service.getFilesDir().getAbsolutePath(),
                service.getApplicationInfo().nativeLibraryDir);
    }

    /**
     * Runs in the child process. It throws when the intent lacks the channel. Otherwise it pulls
     * the two pipe ends from the launcher's PipeBinder, hands them to native code and reports this
     * process's pid.
     */
    static void attachChild(Intent intent) throws java.io.IOException {
        Bundle channel = intent.getBundleExtra("channel");
        IBinder binder = channel == null ? null : channel.getBinder("pipes");
        if (binder == null) {
            throw new java.io.IOException("The private session channel is missing");
        }
        // Stored before the transaction so a later reportExit can reach the launcher; reportedExit
        // is cleared so this session can report once.
        takeOwner(intent);
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The code and this token must match what PipeBinder.onTransact checks, or the other
            // side refuses the request.
            request.writeInterfaceToken("org.obvelia.android.SessionPipes");
            if (!binder.transact(IBinder.FIRST_CALL_TRANSACTION, request, reply, 0)) {
                throw new java.io.IOException("Cannot attach the private session channel");
            }
            // Rethrows an exception written by the other side, such as the refusal for a foreign
            // uid or for pipes already handed out.
            reply.readException();
            // Read in the order PipeBinder wrote them: first the end this process reads, then the
            // end it writes.
            ParcelFileDescriptor read = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
            ParcelFileDescriptor write = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
            // detachFd hands ownership of the raw descriptors to native code, so closing or
            // collecting the ParcelFileDescriptor objects no longer closes them.
            nativeAttachPipes(read.detachFd(), write.detachFd());
        } catch (RemoteException error) {
            throw new java.io.IOException("The launcher session channel is unavailable", error);
        } finally {
            request.recycle();
            reply.recycle();
        }
        if (owner != null) {
            Bundle status = new Bundle();
            status.putInt("pid", android.os.Process.myPid());
            // Lets the launcher notice when this process dies, not only when the session ends cleanly.
            status.putBinder("alive", ALIVE);
            owner.send(EVENT_PID, status);
        }
    }

    /**
     * Starts a game, tool or extractor for a command whose first item is a library path and
     * returns {launcher write fd, launcher read fd, child id}. Example: "/x/libSly3-Release.so
     * --convert" gives program "Sly3-Release", which runs as a tool service; without --convert it
     * opens FlatGameActivity. Blocks up to 10 seconds while the main thread launches it.
     */
    public static long[] startChild(String[] command) throws Exception {
        Context ctx = activity != null ? activity : starter;
        if (ctx == null || command.length == 0) throw new java.io.IOException("Android launcher is unavailable");
        // Strips a leading "lib" and a trailing ".so", so "libcane-extractor.so" becomes
        // "cane-extractor".
        String program = new File(command[0]).getName();
        if (program.startsWith("lib")) program = program.substring(3);
        if (program.endsWith(".so")) program = program.substring(0, program.length() - 3);
        boolean extractor = program.equals("cane-extractor");
        // Conversion and version commands of a game library run as a tool service, not as a game.
        boolean tool = !extractor && (java.util.Arrays.asList(command).contains("--convert")
                || java.util.Arrays.asList(command).contains("--export-textures")
                || java.util.Arrays.asList(command).contains("--ps3-hd-textures")
                || java.util.Arrays.asList(command).contains("--version")
                || java.util.Arrays.asList(command).contains("--convert-worlds"));
        // Only the extractor and names in GAMES pass; a tool flag does not widen this.
        if (!extractor && !GAMES.contains(program)) {
            throw new java.io.IOException("This Android package runs Sly 2 and Sly 3 only (" + program + ")");
        }
        // The record is published before launch so events and polls can find it by id.
        long id = NEXT_CHILD.getAndIncrement();
        Child state = new Child();
        CHILDREN.put(id, state);
        state.program = program;
        // Index 0 of each pair is the read end and index 1 the write end. The child gets the read
        // end of game and the write end of stdin; the launcher keeps the other two.
        ParcelFileDescriptor[] game = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] stdin = ParcelFileDescriptor.createPipe();
        state.pipes = new PipeBinder(game[0], stdin[1]);
        // Handles this child's events on the main thread and updates only this child's record.
        ResultReceiver receiver = new ResultReceiver(UI) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (code == EVENT_PID) {
                    state.pid = data.getInt("pid");
                    // If the launch was given up or cancelled before the pid arrived, the late
                    // child is killed at once.
                    if (!state.running) android.os.Process.killProcess(state.pid);
                    IBinder token = data.getBinder("alive");
                    if (token != null) {
                        try {
                            // The token is the child's ALIVE binder, so its death notice marks the
                            // child stopped even when no EVENT_EXIT arrives; the update is posted
                            // to the main thread.
                            token.linkToDeath(() -> NativeBridge.UI.post(
                                    () -> state.running = false), 0);
                        } catch (RemoteException gone) {
                            // Already dead before the link was installed: that
                            // IS the death we were waiting for.
                            NativeBridge.UI.post(() -> state.running = false);
                        }
                    }
                } else if (code == EVENT_CLOSING) {
                    // Marks a game that announced it is closing, so resumeRunningGame no longer
                    // brings it forward.
                    state.closing = true;
                } else if (code == EVENT_EXIT) {
                    // An exit bundle without "code" counts as 1. reported tells childExitReason
                    // that the child gave its own code.
                    state.exitCode = data.getInt("code", 1);
                    state.running = false;
                    state.reported = true;
                    state.closeReason = data.getString("reason");
                }
            }
        };
        // Tools and the extractor leave gameActivity unchanged, so a running game still resumes
        // into its own activity.
        if (!extractor && !tool) gameActivity = gameActivityFor(program);
        Intent request = new Intent(ctx, extractor ? ExtractorService.class
                : tool ? RuntimeToolService.class : gameActivity);
        // The child receives the command without its first item, the library path.
        request.putExtra("arguments", Arrays.copyOfRange(command, 1, command.length));
        if (!extractor) request.putExtra("program", program);
        Bundle channel = new Bundle();
        channel.putBinder("pipes", state.pipes);
        request.putExtra("channel", channel);
        request.putExtra("owner", receiver);
        // The array and latch carry the main thread's outcome back to this thread. A failure and a
        // 10 second timeout both undo the launch.
        Exception[] error = new Exception[1];
        CountDownLatch started = new CountDownLatch(1);
        UI.post(() -> {
            try {
                // Services are simply started. For a game, the launcher first binds
                // RuntimeKeeperService through the application context, and a disconnect or a dead
                // binding marks the game stopped.
                if (extractor || tool) {
                    ctx.startService(request);
                } else {
                    state.keepalive = new ServiceConnection() {
                        @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
                        @Override public void onServiceDisconnected(ComponentName name) {
                            state.running = false;
                        }
                        @Override public void onBindingDied(ComponentName name) {
                            state.running = false;
                        }
                    };
                    boolean bound = ctx.getApplicationContext().bindService(
                            new Intent(ctx, RuntimeKeeperService.class), state.keepalive,
                            Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
                    // Without the binding the activity is not started, and the failure goes back
                    // through error.
                    if (!bound) throw new java.io.IOException("Cannot keep the native session process connected");
                    state.game = true;
                    request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(request);
                }
            } catch (Exception failure) {
                error[0] = failure;
            } finally {
                started.countDown();
            }
        });
        // On failure all four pipe ends are closed here, since none were handed out. running is
        // cleared so that a pid which still arrives gets killed.
        if (!started.await(10, TimeUnit.SECONDS) || error[0] != null) {
            state.running = false;
            releaseChild(state);
            game[0].close();
            game[1].close();
            stdin[0].close();
            stdin[1].close();
            throw new java.io.IOException("Cannot start Android game/tool process", error[0]);
        }
        // detachFd gives the caller the raw descriptors; the child's ends stay with PipeBinder
        // until the child takes them.
        return new long[]{game[1].detachFd(), stdin[0].detachFd(), id};
    }

    /**
     * Unknown ids report false. A child with a pid is checked against the process list at most
     * every 500 ms and counts as gone only after two absences at least 500 ms apart; a child
     * without a pid gets a minute. Example: missing at time t and again at t+600 ms gives false at
     * t+600.
     */
    public static boolean childRunning(long id) {
        Child state = CHILDREN.get(id);
        if (state == null) return false;
        long now = SystemClock.elapsedRealtime();
        if (state.running && state.pid != 0
                && now - state.lastAliveCheck > 500) {
            // A process missing from two checks at least 500 ms apart is gone.
            state.lastAliveCheck = now;
            if (!siblingAlive(state.pid)) {
                if (state.goneSince == 0) {
                    state.goneSince = now;
                } else if (now - state.goneSince >= 500) {
                    state.running = false;
                }
            } else {
                state.goneSince = 0;
            }
        }
        if (state.running && state.pid == 0
                && SystemClock.elapsedRealtime() - state.created > 60_000) {
            // The child never reported its pid within a minute.
            state.running = false;
        }
        return state.running;
    }

    /**
     * Releases the child record and returns its exit code, or 1 for an unknown child.
     */
    public static int childExitCode(long id) {
        // Removing the entry ends the id. Later calls for it see an unknown child, and
        // childExitReason then returns "".
        Child state = CHILDREN.remove(id);
        if (state != null) releaseChild(state);
        return state == null ? 1 : state.exitCode;
    }

    /**
     * Explains how a child ended when it left no exit code of its own; the answer is kept.
     */
    public static String childExitReason(long id) {
        // The report is built once and cached in exitReason. It is empty for a cancelled child,
        // for one whose pid never arrived, and for one that reported its own code without a close
        // reason.
        Child state = CHILDREN.get(id);
        if (state == null || state.cancelled) return "";
        if (state.exitReason != null) return state.exitReason;
        String report = "";
        // A reason the child sent with EVENT_EXIT is used as is; Android's record is consulted
        // only when the child sent no exit code.
        if (state.closeReason != null && !state.closeReason.isEmpty()) {
            report = "exit reason: " + state.program
                    + " ended without its exit code: " + state.closeReason;
        } else if (!state.reported && state.pid != 0) {
            String[] record = null;
            // Android may file the record a little after the process is gone.
            for (int attempt = 0; attempt < 10 && record == null; ++attempt) {
                record = processExitRecord(state.pid);
                if (record == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interrupted) {
                        break;
                    }
                }
            }
            if (record == null) {
                report = "exit reason: " + state.program
                        + "'s process ended without its exit code"
                        + " (Android has no record of why)";
            } else {
                // record[1] and record[2] are the reason and status from describeExit. A native
                // crash or a signal with a status from 1 to 63 gives 128 + status, so status 11
                // gives 139. Low memory gives 137, which is 128 + 9, the signal signalName calls
                // killed.
                int reason = Integer.parseInt(record[1]);
                int status = Integer.parseInt(record[2]);
                // Signal deaths get the shell's 128 + signal code.
                if ((reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_SIGNALED)
                        && status > 0 && status < 64) {
                    state.exitCode = 128 + status;
                } else if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
                    state.exitCode = 137;
                }
                // The first field, "1" for a crash, picks the wording; record[3] is describeExit's
                // cause text.
                report = record[0].equals("1")
                        ? "crash: " + state.program + " crashed: " + record[3] + " (Android's record)"
                        : "exit reason: Android closed " + state.program + ": " + record[3];
            }
        }
        state.exitReason = report;
        return report;
    }

    /**
     * Android's own record of how a process ended: `{crashed ? "1" : "0", reason, status,
     * description}`, or `null` when the record is absent.
     */
    public static String[] processExitRecord(int pid) {
        // The exit history call exists only from API 30, so older devices and non-positive pids
        // always get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || pid <= 0) return null;
        Context ctx = activity != null ? activity : starter;
        if (ctx == null) return null;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            // Asks for at most one record for this pid and checks the pid again before using it.
            List<ApplicationExitInfo> history =
                    am.getHistoricalProcessExitReasons(ctx.getPackageName(), pid, 1);
            if (history != null && !history.isEmpty() && history.get(0).getPid() == pid) {
                return describeExit(history.get(0));
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** Whether the device looks like it has an OpenXR runtime. */
    public static boolean openXrRuntimeInstalled() {
        // Checks run cheapest first: a known headset, then the maker's name, then an OpenXR broker
        // provider, then a runtime manifest on a system partition. The first hit returns true.
        if (GameActivity.vrHeadset()) return true;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Matched as substrings of the lowercased maker, so "HTC Corporation" matches "htc".
        for (String vendor : new String[]{"pico", "bytedance", "htc", "lynx", "magicleap", "varjo", "playfor"}) {
            if (maker.contains(vendor)) return true;
        }
        Context ctx = activity != null ? activity : starter;
        if (ctx != null) {
            try {
                PackageManager packages = ctx.getPackageManager();
                for (String broker : new String[]{"org.khronos.openxr.runtime_broker",
                        "org.khronos.openxr.system_runtime_broker"}) {
                    if (packages.resolveContentProvider(broker, 0) != null) return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Looks for files such as /vendor/etc/openxr/1/active_runtime.json across the five roots
        // and three file names.
        for (String root : new String[]{"/product", "/odm", "/oem", "/vendor", "/system"}) {
            for (String manifest : new String[]{"active_runtime.json", "active_runtime.arm64-v8a.json",
                    "active_runtime.x86_64.json"}) {
                if (new File(root + "/etc/openxr/1/" + manifest).isFile()) return true;
            }
        }
        return false;
    }

    /** Writable external folders as path/kind pairs. */
    public static String[] externalFolders() {
        // Returns a flat array of path, kind pairs. The app's own folder is "primary" or
        // "removable"; with all-files access its volume root is added too, as "shared" or "card".
        // Example: /storage/emulated/0/Android/data/<pkg>/files also adds /storage/emulated/0 as
        // "shared".
        Context ctx = activity != null ? activity : starter;
        ArrayList<String> folders = new ArrayList<>();
        if (ctx == null) return new String[0];
        try {
            for (File folder : ctx.getExternalFilesDirs(null)) {
                // getExternalFilesDirs gives null for a volume that is not available. Such entries
                // are skipped, as are folders that cannot be created or written.
                if (folder == null) continue;
                if (!folder.isDirectory()) folder.mkdirs();
                if (!folder.isDirectory() || !folder.canWrite()) continue;
                boolean removable;
                try {
                    // A failed check counts the folder as primary.
                    removable = Environment.isExternalStorageRemovable(folder);
                } catch (RuntimeException unknown) {
                    removable = false;
                }
                folders.add(folder.getAbsolutePath());
                folders.add(removable ? "removable" : "primary");
                if (allFilesAccess()) {
                    // The volume root above this app's own folder.
                    String path = folder.getAbsolutePath();
                    // appData > 0 requires a prefix before /Android/data/, so the derived root is
                    // never empty.
                    int appData = path.indexOf("/Android/data/");
                    if (appData > 0) {
                        File volume = new File(path.substring(0, appData));
                        if (volume.canWrite()) {
                            folders.add(volume.getAbsolutePath());
                            folders.add(removable ? "card" : "shared");
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return folders.toArray(new String[0]);
    }

    /**
     * From API 30 this needs the all-files-access grant, from API 23 to 29 the write permission,
     * and older versions always return true.
     */
    public static boolean allFilesAccess() {
        Context ctx = activity != null ? activity : starter;
        if (ctx == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Fire and forget: whether access was granted is read later through allFilesAccess.
     */
    public static void requestAllFilesAccess() {
        Activity context = activity;
        if (context == null) return;
        UI.post(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        // Opens this app's own settings page and falls back to the general list
                        // when that page cannot be started.
                        context.startActivity(new Intent(
                                android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + context.getPackageName())));
                    } catch (RuntimeException failure) {
                        context.startActivity(new Intent(
                                android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    context.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 304);
                }
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Closes the launcher's copies of the child's pipe ends, which does nothing once they were
     * handed out. Unbinds the keepalive on the main thread, where it was bound; the
     * IllegalArgumentException thrown when it is not bound is ignored.
     */
    private static void releaseChild(Child state) {
        if (state.pipes != null) state.pipes.close();
        Context ctx = activity != null ? activity : starter;
        if (ctx != null && state.keepalive != null) {
            UI.post(() -> {
                try {
                    ctx.getApplicationContext().unbindService(state.keepalive);
                } catch (IllegalArgumentException ignored) {
                }
                state.keepalive = null;
            });
        }
    }

    /**
     * Only known ids are touched, and the entry stays for childExitCode. 143 is 128 + 15, the
     * signal signalName calls terminated. The kill needs a known pid; a pid that arrives later is
     * killed by the receiver, because running is already false.
     */
    public static void cancelChild(long id) {
        Child state = CHILDREN.get(id);
        if (state != null) {
            // A cancelled child ends as if terminated, with no exit reason to report.
            state.cancelled = true;
            state.exitCode = 143;
            state.running = false;
            if (state.pid != 0) android.os.Process.killProcess(state.pid);
        }
    }

    /**
     * Takes the launcher's receiver from the intent and opens this session's one exit report; also
     * for a child that ends before attachChild.
     */
    static void takeOwner(Intent intent) {
        owner = intent.getParcelableExtra("owner");
        reportedExit = false;
    }

    public static void reportExit(int code) {
        reportExit(code, null);
    }

    /** `reason`, when given, goes to the launcher along with the exit code. */
    static void reportExit(int code, String reason) {
        // The first call in a session wins; later calls send nothing, even with a different code.
        if (!reportedExit) {
            reportedExit = true;
            if (owner != null) {
                Bundle result = new Bundle();
                result.putInt("code", code);
                if (reason != null) result.putString("reason", reason);
                owner.send(EVENT_EXIT, result);
            }
        }
    }

    /**
     * Tells callers whether this session already sent its exit code.
     */
    static boolean exitWasReported() {
        return reportedExit;
    }

    /**
     * Nothing is sent once the exit is reported, so the launcher never sees a closing notice after
     * the exit.
     */
    static void reportClosing() {
        if (!reportedExit && owner != null) owner.send(EVENT_CLOSING, new Bundle());
    }

    /**
     * Implemented in native code. nativeAttachPipes receives the descriptors attachChild detached,
     * read end first, then write end.
     */
    static native void nativeAttachPipes(int stdin, int stdout);
    static native int nativeRunRuntime(String library, String[] arguments);
    static native int nativeRunExtractor(String[] arguments);
    static native void nativeThermalStatus(int status);
    static native void nativeTouch(boolean down, float[] axes, boolean[] buttons);

    /** Brings a running game back to the front, unless the game itself asked for the launcher. */
    static void resumeRunningGame(LauncherActivity activity) {
        // A launcher opened at the game's request consumes the flag and stays in front; the next
        // resume without the flag may bring the game back.
        Intent launched = activity.getIntent();
        if (launched != null && launched.getBooleanExtra("game-asked", false)) {
            launched.removeExtra("game-asked");
            return;
        }
        // After 300 ms on the main thread, the game is brought forward only if a game child is
        // running and not closing and this launcher is still resumed and alive.
        UI.postDelayed(() -> {
            boolean running = false;
            // childRunning also performs its liveness check here, so it can mark a dead game
            // stopped.
            for (Map.Entry<Long, Child> entry : CHILDREN.entrySet()) {
                Child candidate = entry.getValue();
                if (candidate.game && !candidate.closing
                        && childRunning(entry.getKey())) {
                    running = true;
                }
            }
            if (running && !activity.isFinishing() && !activity.isDestroyed()
                    && activity.resumed) {
                activity.startActivity(new Intent(activity, gameActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        }, 300);
    }

    public static void showGame() {
        // The flag is set before the activity check, so it changes even when nothing is started.
        GameActivity.visibleRequested = true;
        Activity context = activity;
        if (context == null) return;
        UI.post(() -> context.startActivity(new Intent(context, gameActivity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
    }

    /**
     * An intensity of 0 or less cancels any running vibration. Otherwise, where the device
     * supports amplitude, it is clamped to 1..255 (300 gives 255), and the duration is raised to
     * at least 1 ms.
     */
    public static void vibrate(int intensity, int duration) {
        Context ctx = activity != null ? activity : starter;
        if (ctx == null) return;
        try {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (intensity <= 0) {
                vibrator.cancel();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int amplitude = vibrator.hasAmplitudeControl()
                        ? Math.max(1, Math.min(255, intensity))
                        : VibrationEffect.DEFAULT_AMPLITUDE;
                vibrator.vibrate(
                        VibrationEffect.createOneShot(Math.max(1, duration), amplitude),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .build());
            } else {
                vibrator.vibrate(Math.max(1, duration));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Brings the current activity's own class to the front, marked as asked for by the game. */
    public static void showLauncherWindow() {
        // Reopens whatever class the saved activity is, with the game-asked extra that
        // resumeRunningGame consumes.
        Activity context = activity;
        if (context == null) return;
        UI.post(() -> context.startActivity(new Intent(context, context.getClass())
                .putExtra("game-asked", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
    }

    public static void showLauncher() {
        // Clears the flag showGame sets, then opens LauncherActivity with the same game-asked
        // extra.
        GameActivity.visibleRequested = false;
        Activity context = activity;
        if (context == null) return;
        UI.post(() -> context.startActivity(new Intent(context, LauncherActivity.class)
                .putExtra("game-asked", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
    }

    /** Lets the game activity prepare for shutdown, then resumes SDL's native side. */
    public static void prepareRuntimeShutdown() {
        // Runs on the calling thread, unlike the window calls around it; the game activity hook
        // runs only when the saved activity is a GameActivity.
        Activity context = activity;
        if (context instanceof GameActivity) ((GameActivity) context).prepareNativeShutdown();
        SDLActivity.nativeResume();
    }

    /**
     * Ignored unless the saved activity is a GameActivity; the change is applied on the main
     * thread.
     */
    public static void setTouchControlsVisible(boolean enabled) {
        Activity context = activity;
        if (context instanceof GameActivity) {
            UI.post(() -> ((GameActivity) context).setTouchControlsVisible(enabled));
        }
    }

    public static void setTouchContext(int family) {
        Activity context = activity;
        if (context instanceof GameActivity) {
            UI.post(() -> ((GameActivity) context).setTouchContext(family));
        }
    }

    /**
     * The new state is pending at once, so a status poll right after this call sees "1". It stays
     * pending until selectionResult finishes or the picker cannot start. The picker opens in the
     * Download folder of primary storage.
     */
    public static void selectIso() {
        iso = new ImportState();
        iso.pending = true;
        Activity context = activity;
        if (context == null) {
            iso.error = "Android launcher is unavailable";
            iso.pending = false;
            return;
        }
        UI.post(() -> {
            try {
                context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                        DocumentsContract.buildDocumentUri(
                                                "com.android.externalstorage.documents", "primary:Download")),
                        PICK_ISO);
            } catch (Exception failure) {
                iso.error = "No document picker is available";
                iso.pending = false;
            }
        });
    }

    /**
     * Asks for a folder; selectionResult copies its whole tree into the mods folder.
     */
    public static void importMod() {
        mod = new ImportState();
        mod.pending = true;
        Activity context = activity;
        if (context == null) {
            mod.error = "Android launcher is unavailable";
            mod.pending = false;
            return;
        }
        UI.post(() -> {
            try {
                context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        PICK_MOD);
            } catch (Exception failure) {
                mod.error = "No folder picker is available";
                mod.pending = false;
            }
        });
    }

    /**
     * The MIME list only narrows what the picker shows; selectionResult stores any chosen file
     * under a .zip name.
     */
    public static void importDriver() {
        driver = new ImportState();
        driver.pending = true;
        Activity context = activity;
        if (context == null) {
            driver.error = "Android launcher is unavailable";
            driver.pending = false;
            return;
        }
        UI.post(() -> {
            try {
                context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                        "application/zip", "application/x-zip-compressed",
                                        "application/octet-stream"})
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        PICK_DRIVER);
            } catch (Exception failure) {
                driver.error = "No document picker is available";
                driver.pending = false;
            }
        });
    }

    /**
     * With folder set, a whole tree is picked and filtered by hackpackWanted. Otherwise several
     * files may be chosen, starting in Download.
     */
    public static void importHackpack(boolean folder) {
        hackpack = new ImportState();
        hackpack.pending = true;
        Activity context = activity;
        if (context == null) {
            hackpack.error = "Android launcher is unavailable";
            hackpack.pending = false;
            return;
        }
        UI.post(() -> {
            try {
                if (folder) {
                    context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            PICK_HACKPACK_TREE);
                } else {
                    context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .setType("*/*")
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                            DocumentsContract.buildDocumentUri(
                                                    "com.android.externalstorage.documents",
                                                    "primary:Download")),
                            PICK_HACKPACK_FILES);
                }
            } catch (Exception failure) {
                hackpack.error = "No document picker is available";
                hackpack.pending = false;
            }
        });
    }

    /**
     * Four fields from ImportState.fields: pending flag, progress, path and error.
     */
    public static String[] hackpackStatus() {
        return hackpack.fields();
    }

    /**
     * Decides what a folder import keeps, comparing names case-insensitively. Inside a folder
     * named game only npua80882 is kept, and other folders are kept unless listed. Files in exdata
     * are kept only if their name contains npua80882. Elsewhere files are kept by extension or
     * exact name, plus any file whose parent is usrdir or system.
     */
    private static boolean hackpackWanted(String parent, String name, boolean directory) {
        String child = name.toLowerCase(java.util.Locale.ROOT);
        String root = parent.toLowerCase(java.util.Locale.ROOT);
        if (directory) {
            if (root.equals("game")) return child.equals("npua80882");
            return !(child.equals("tropdir") || child.equals("c00")
                    || child.equals("savedata") || child.equals("trophy")
                    || child.startsWith("dev_flash") || child.equals("dev_bdvd")
                    || child.equals("dev_usb000") || child.equals("cache")
                    || child.equals("shaderlog") || child.equals("log")
                    || child.equals("disc") || child.equals("data")
                    || child.equals("dev_hdd1") || child.equals("crash_report")
                    || child.equals("theme") || child.equals("drm")
                    || child.equals("vsh"));
        }
        if (root.equals("exdata")) return child.contains("npua80882");
        return child.endsWith(".pkg") || child.endsWith(".rap")
                || child.endsWith(".edat") || child.equals("eboot.bin")
                || child.equals("param.sfo") || child.equals("icon0.png")
                || child.equals("pic1.png") || root.equals("usrdir")
                || root.equals("system");
    }

    /**
     * Recursively copies the wanted entries of one document folder into out; anything deeper than
     * eight levels is skipped without error. progress[1] sums bytes over the whole walk. The shown
     * progress is that sum over 2.1e9, capped at 0.99, so 1.05e9 bytes shows 0.5.
     */
    private static void copyHackpackTree(Activity context, Uri tree, Uri parent,
                                         String name, File out, ImportState state,
                                         int depth, long[] progress) throws java.io.IOException {
        if (depth > 8) return;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getDocumentId(parent));
        try (Cursor rows = context.getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            // A null cursor means the provider could not list the folder, and the whole import
            // then fails.
            if (rows == null) throw new java.io.IOException("Cannot read the selected folder");
            while (rows.moveToNext()) {
                // safeName throws on a name that could leave out, which ends the import rather
                // than skipping the entry.
                String child = safeName(rows.getString(1));
                boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(rows.getString(2));
                if (!hackpackWanted(name, child, directory)) continue;
                Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, rows.getString(0));
                File output = new File(out, child);
                if (directory) {
                    if (!output.isDirectory() && !output.mkdir()) throw new java.io.IOException("Cannot create " + child);
                    copyHackpackTree(context, tree, document, child, output, state, depth + 1, progress);
                } else {
                    // An unknown size of -1 skips the free space test here; copyFile still checks
                    // space while writing.
                    long size = rows.isNull(3) ? -1 : rows.getLong(3);
                    // Requires room for the file plus 256 MiB.
                    if (size > 0 && new android.os.StatFs(out.getAbsolutePath())
                            .getAvailableBytes() < size + 256L * 1024 * 1024) {
                        throw new java.io.IOException("Not enough free storage to copy " + child);
                    }
                    // Per-file progress goes to a throwaway state; only the running total is shown.
                    // Each file may be up to 8 GiB.
                    long copied = copyFile(context, document, output, new ImportState(), size,
                            8L * 1024 * 1024 * 1024);
                    progress[1] += copied;
                    state.progress = Math.min(0.99, progress[1] / 2.1E09);
                }
            }
        }
    }

    /**
     * Once a read finds the import no longer pending, the path is cleared after it, so a finished
     * import's path is returned once.
     */
    public static String[] driverStatus() {
        ImportState state = driver;
        String[] fields = state.fields();
        if (fields[0].equals("0")) state.path = "";
        return fields;
    }

    /**
     * Unlike the driver and mod status, the path stays readable after it is returned.
     */
    public static String[] isoStatus() {
        return iso.fields();
    }

    /**
     * The path is cleared after every read that finds the import finished, so a finished mod path
     * is returned once.
     */
    public static String[] modStatus() {
        ImportState state = mod;
        String[] fields = state.fields();
        if (fields[0].equals("0")) state.path = "";
        return fields;
    }

    /**
     * Receives the picker's result. A cancelled or empty result only clears pending. Otherwise a
     * worker thread copies the document and clears pending when done, leaving progress 1 and a
     * path on success or an error message on failure.
     */
    static void selectionResult(int request, int result, Intent data) {
        if (request == PICK_HACKPACK_FILES || request == PICK_HACKPACK_TREE) {
            hackpackResult(request, result, data);
            return;
        }
        if (request != PICK_ISO && request != PICK_MOD && request != PICK_DRIVER) return;
        // The state current now is used, and the worker keeps that object even if a new request
        // replaces it.
        ImportState state = request == PICK_ISO ? iso : request == PICK_DRIVER ? driver : mod;
        Activity context = activity;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || context == null) {
            state.pending = false;
            return;
        }
        Uri source = data.getData();
        if (request == PICK_ISO) {
            // Keep read access to the chosen image.
            try {
                context.getContentResolver().takePersistableUriPermission(source,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
        }
        // staged names the partial copy, a file or a folder, so the catch can delete it.
        new Thread(() -> {
            // What to remove again when the import fails.
            File staged = null;
            try {
                if (request == PICK_DRIVER) {
                    File drivers = new File(context.getFilesDir(), "drivers");
                    if (!drivers.isDirectory() && !drivers.mkdirs()) {
                        throw new java.io.IOException("Cannot create the drivers folder");
                    }
                    // A nanosecond stamp gives each driver import a new name. The size is passed
                    // as -1, so there is no progress and no truncation check, and the limit is 1
                    // GiB.
                    staged = new File(drivers, "import-" + System.nanoTime() + ".zip");
                    copyFile(context, source, staged, state, -1, 1024L * 1024 * 1024);
                    state.path = staged.getAbsolutePath();
                } else if (request == PICK_ISO) {
                    // Falls back to game.iso and an unknown size when the provider gives no row.
                    long size = -1;
                    String base = "game.iso";
                    Cursor meta = context.getContentResolver().query(source,
                            new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                    DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
                    if (meta != null) {
                        try {
                            if (meta.moveToFirst()) {
                                base = meta.getString(0);
                                if (!meta.isNull(1)) size = meta.getLong(1);
                            }
                        } finally {
                            meta.close();
                        }
                    }
                    // Needs room for the image plus 64 MiB before copying; copyFile checks again
                    // while writing.
                    if (size > 0 && new StatFs(context.getFilesDir().getAbsolutePath())
                            .getAvailableBytes() < size + 64L * 1024 * 1024) {
                        throw new java.io.IOException("Not enough free storage to copy the selected ISO");
                    }
                    File imports = new File(context.getFilesDir(), "imports");
                    if (!imports.isDirectory() && !imports.mkdirs()) {
                        throw new java.io.IOException("Cannot create the ISO import folder");
                    }
                    String name = safeName(base);
                    // Copies into a temporary .partial file and renames it only once it is
                    // complete, so the final name never holds a partial image. The limit is 16
                    // GiB.
                    staged = File.createTempFile("iso-", ".partial", imports);
                    copyFile(context, source, staged, state, size, 16L * 1024 * 1024 * 1024);
                    File destination = new File(imports, name);
                    // An image with the same name is replaced.
                    if (destination.exists() && !destination.delete()) {
                        throw new java.io.IOException("Cannot replace " + destination.getName());
                    }
                    if (!staged.renameTo(destination)) {
                        throw new java.io.IOException("Cannot store " + destination.getName());
                    }
                    state.path = destination.getAbsolutePath();
                } else {
                    // Turns the tree URI into a document URI for the chosen folder itself; that
                    // folder's display name becomes the mod name.
                    Uri tree = DocumentsContract.buildDocumentUriUsingTree(source,
                            DocumentsContract.getTreeDocumentId(source));
                    String name;
                    Cursor metadata = context.getContentResolver().query(tree,
                            new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
                    try {
                        if (metadata == null || !metadata.moveToFirst()) {
                            throw new java.io.IOException("Cannot read the selected mod folder");
                        }
                        name = safeName(metadata.getString(0));
                    } finally {
                        if (metadata != null) metadata.close();
                    }
                    File mods = new File(context.getFilesDir(), "config/ObveLia/Mods");
                    if (!mods.isDirectory() && !mods.mkdirs()) {
                        throw new java.io.IOException("Cannot create the mods folder");
                    }
                    staged = new File(mods, ".import-" + System.nanoTime());
                    if (!staged.mkdir()) {
                        throw new java.io.IOException("Cannot create mod staging folder");
                    }
                    // counters[0] counts entries and counters[1] bytes, across the whole tree.
                    long[] counters = {0, 0};
                    copyTree(context, source, tree, staged, state, 0, counters);
                    // Only a pack.json directly in the chosen folder counts.
                    if (!new File(staged, "pack.json").isFile()) {
                        throw new java.io.IOException("Select the mod folder containing pack.json");
                    }
                    // Existing mods are never overwritten: if "Foo" is taken the mod becomes
                    // "Foo-2", then "Foo-3".
                    File destination = new File(mods, name);
                    int suffix = 2;
                    while (destination.exists()) {
                        destination = new File(mods, name + "-" + suffix++);
                    }
                    if (!staged.renameTo(destination)) {
                        throw new java.io.IOException("Cannot store " + destination.getName());
                    }
                    state.path = destination.getAbsolutePath();
                }
                state.progress = 1;
            } catch (Exception failure) {
                // The message shown is the exception's own, or "Import failed" when it has none.
                state.error = failure.getMessage() == null ? "Import failed" : failure.getMessage();
                if (staged != null) deleteTree(staged);
            } finally {
                state.pending = false;
            }
        }, "ObveLia document import").start();
    }

    /**
     * Same flow as selectionResult, for the two hackpack requests, with the copy on its own worker
     * thread.
     */
    private static void hackpackResult(int request, int result, Intent data) {
        ImportState state = hackpack;
        Activity context = activity;
        // A multi-file pick may carry only ClipData and no single URI, so either one is enough.
        if (result != Activity.RESULT_OK || data == null || context == null
                || (data.getData() == null && data.getClipData() == null)) {
            state.pending = false;
            return;
        }
        new Thread(() -> {
            File destination = new File(context.getFilesDir(), "imports/hackpack");
            try {
                // Each import first deletes the previous imports/hackpack folder, so only the
                // latest import is kept there; on failure the folder is deleted again.
                deleteTree(destination);
                if (!destination.mkdirs()) throw new java.io.IOException("Cannot create the import folder");
                long copied = 0;
                long[] folderProgress = {0, 0};
                if (request == PICK_HACKPACK_TREE) {
                    Uri tree = data.getData();
                    Uri root = DocumentsContract.buildDocumentUriUsingTree(tree,
                            DocumentsContract.getTreeDocumentId(tree));
                    // "source" is used when the provider gives no name for the chosen folder.
                    String name = "source";
                    Cursor metadata = context.getContentResolver().query(root,
                            new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
                    try {
                        if (metadata != null && metadata.moveToFirst()) name = safeName(metadata.getString(0));
                    } finally {
                        if (metadata != null) metadata.close();
                    }
                    File selected = new File(destination, name);
                    if (!selected.mkdir()) throw new java.io.IOException("Cannot create " + name);
                    // The folder's own name is passed as the parent name, so hackpackWanted
                    // applies its game and exdata rules from the top.
                    copyHackpackTree(context, tree, root, name, selected, state, 0, folderProgress);
                    state.path = selected.getAbsolutePath();
                } else {
                    java.util.ArrayList<Uri> selected = new java.util.ArrayList<>();
                    // Several files arrive as ClipData, a single file as the data URI.
                    if (data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            selected.add(data.getClipData().getItemAt(i).getUri());
                        }
                    } else {
                        selected.add(data.getData());
                    }
                    File only = null;
                    for (Uri source : selected) {
                        String base = "file";
                        long size = -1;
                        Cursor metadata = context.getContentResolver().query(source,
                                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                        DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
                        if (metadata != null) {
                            try {
                                if (metadata.moveToFirst()) {
                                    base = safeName(metadata.getString(0));
                                    if (!metadata.isNull(1)) size = metadata.getLong(1);
                                }
                            } finally {
                                metadata.close();
                            }
                        }
                        // Same 256 MiB margin as copyHackpackTree; unknown sizes skip this test.
                        if (size > 0 && new android.os.StatFs(destination.getAbsolutePath())
                                .getAvailableBytes() < size + 256 * 1024 * 1024) {
                            throw new java.io.IOException("Not enough free storage to copy " + base);
                        }
                        File output = new File(destination, base);
                        // Each file gets a throwaway state; the running total drives the shown
                        // progress, as in copyHackpackTree.
                        copied += copyFile(context, source, output, new ImportState(), size,
                                8L * 1024 * 1024 * 1024);
                        // A single selected archive is handed over as itself.
                        only = selected.size() == 1 && base.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")
                                ? output : null;
                        state.progress = Math.min(0.99, copied / 2.1E09);
                    }
                    // For a single zip the path is the zip file itself; otherwise it is the folder
                    // holding all the files.
                    state.path = only == null ? destination.getAbsolutePath() : only.getAbsolutePath();
                }
                state.progress = 1;
            } catch (Exception failure) {
                state.error = failure.getMessage() == null ? "Import failed" : failure.getMessage();
                deleteTree(destination);
            } finally {
                state.pending = false;
            }
        }, "ObveLia Hackpack import").start();
    }

    /**
     * Rejects names that are empty, "." or "..", or that hold a path separator or NUL, so a
     * provider's name can only make an entry directly inside the target folder.
     */
    private static String safeName(String name) throws java.io.IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.indexOf('\0') >= 0) {
            throw new java.io.IOException("The document has an invalid file name");
        }
        return name;
    }

    /**
     * Copies one document to a file in 1 MiB reads and returns the byte count. It fails when the
     * total would pass maxBytes, when free space drops below 32 MiB plus the next chunk, or when a
     * known size differs from what was read. Progress is updated only for a positive expected
     * size.
     */
    private static long copyFile(Activity context, Uri source, File destination, ImportState state,
                                 long expectedSize, long maxBytes) throws java.io.IOException {
        long copied = 0;
        try (InputStream input = context.getContentResolver().openInputStream(source);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) throw new java.io.IOException("Cannot read selected document");
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Example: with maxBytes at 1 GiB, 1 GiB minus 10 bytes already copied and a 1 MiB
                // read, the test is true and the copy stops before writing.
                if (copied > maxBytes - read) throw new java.io.IOException("Selected content exceeds the import size limit");
                // Check the free space again about every 64 MiB.
                if ((copied & 0x3ffffff) < buffer.length) {
                    // The test above matches when copied's offset within its 64 MiB block is under
                    // one buffer, for example at 0 and at 64 MiB.
                    long keep = 32L * 1024 * 1024;
                    if (new android.os.StatFs(destination.getParent()).getAvailableBytes() < keep + read) {
                        throw new java.io.IOException("Not enough free storage to import selected content");
                    }
                }
                output.write(buffer, 0, read);
                copied += read;
                if (expectedSize > 0) state.progress = Math.min(0.99, copied / (double) expectedSize);
            }
            output.getFD().sync();
            // An expected size of -1 skips this check; any other size must match exactly, so 0
            // demands an empty document.
            if (expectedSize >= 0 && copied != expectedSize) {
                throw new java.io.IOException("Selected document was truncated during import");
            }
        }
        return copied;
    }

    /**
     * Copies a whole document folder without filtering, up to 32 levels deep and 100000 entries in
     * total. counters[1] holds the bytes copied so far, and each file may use only what is left of
     * the 8 GiB mod limit.
     */
    private static void copyTree(Activity context, Uri tree, Uri parent, File destination,
                                 ImportState state, int depth, long[] counters) throws java.io.IOException {
        if (depth > 32) throw new java.io.IOException("Mod folder nesting exceeds 32 levels");
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getDocumentId(parent));
        try (Cursor rows = context.getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (rows == null) {
                throw new java.io.IOException("Cannot read mod folder contents");
            }
            while (rows.moveToNext()) {
                // Counts every entry, folders included, across the whole mod.
                if (++counters[0] > 100000) throw new java.io.IOException("Mod contains too many files");
                String name = safeName(rows.getString(1));
                Uri source = DocumentsContract.buildDocumentUriUsingTree(tree, rows.getString(0));
                File output = new File(destination, name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(rows.getString(2))) {
                    if (!output.mkdir()) {
                        throw new java.io.IOException("Cannot create mod subfolder");
                    }
                    copyTree(context, tree, source, output, state, depth + 1, counters);
                } else {
                    long size = rows.isNull(3) ? -1 : rows.getLong(3);
                    long keep = 32L * 1024 * 1024;
                    if (size > 0) {
                        // 8L << 30 is 8 GiB; a file larger than what remains fails before any of
                        // it is copied.
                        if (size > (8L << 30) - counters[1]
                                || new android.os.StatFs(destination.getAbsolutePath())
                                        .getAvailableBytes() < size + keep) {
                            throw new java.io.IOException("Not enough free storage for this mod");
                        }
                    }
                    counters[1] += copyFile(context, source, output, state, size,
                            (8L << 30) - counters[1]);
                }
            }
        }
    }

    /**
     * Children are removed first because File.delete removes only empty folders; failures are
     * ignored.
     */
    private static void deleteTree(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        target.delete();
    }

    /**
     * With no arguments this opens the launcher, otherwise DirectActivity with the arguments. It
     * returns true once the start is posted; a failure to start is only printed to stderr.
     */
    public static boolean startApp(String[] arguments) {
        Context ctx = activity != null ? activity : starter;
        if (ctx == null) return false;
        Intent request = arguments.length == 0
                ? new Intent(ctx, LauncherActivity.class)
                : new Intent(ctx, DirectActivity.class).putExtra("arguments", arguments);
        request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UI.post(() -> {
            try { ctx.startActivity(request); }
            catch (Exception failure) { System.err.println("Cannot start " + request.getComponent() + ": " + failure.getMessage()); }
        });
        return true;
    }

    /**
     * Returns false before API 26, with no context, or when the home screen cannot pin. kind is
     * the shortcut id, so pinning the same kind again refers to the same shortcut. The shortcut
     * opens DirectActivity in a new, cleared task with the arguments.
     */
    public static boolean pinShortcut(String kind, String label, byte[] png, String[] arguments) {
        Context ctx = activity != null ? activity : starter;
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        ShortcutManager manager = ctx.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) return false;
        // A PNG that cannot be decoded gives null, and the shortcut is then pinned without an
        // icon.
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(ctx, DirectActivity.class)
                .putExtra("arguments", arguments).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(ctx, kind)
                .setShortLabel(label).setLongLabel(label).setIntent(intent);
        if (bitmap != null) {
            // Only the "collection" kind uses an adaptive icon.
            shortcut.setIcon("collection".equals(kind) ? Icon.createWithAdaptiveBitmap(bitmap)
                    : Icon.createWithBitmap(bitmap));
        }
        try {
            return manager.requestPinShortcut(shortcut.build(), null);
        } catch (IllegalStateException unavailable) {
            return false;
        }
    }

    /**
     * Declared length of the current download: -1 before the headers arrive or when the server
     * gives none.
     */
    private static volatile long downloadLength = -1;

    public static long downloadLength() {
        return downloadLength;
    }

    /**
     * httpDownload checks this between reads, and each new download clears it.
     */
    public static void cancelDownload() {
        downloadCancelled = true;
    }

    /** HTTPS always; plain HTTP only in a debuggable build. */
    private static boolean allowedUrl(URL url) {
        if ("https".equals(url.getProtocol())) return true;
        Context ctx = activity != null ? activity : starter;
        return "http".equals(url.getProtocol()) && ctx != null
                && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Downloads to a file. Returns 200 on success, the HTTP status for any other response, or a
     * negative code: -1 unknown host, -2 other I/O error, -3 timeout, -5 disallowed URL or other
     * failure, -6 cancelled. length[0] and downloadLength receive the declared length.
     */
    public static int httpDownload(String address, String destination, String userAgent, long[] length) {
        downloadCancelled = false;
        downloadLength = -1;
        length[0] = -1;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            // Only HTTPS passes, or plain HTTP in a debuggable build.
            if (!allowedUrl(url)) return -5;
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return status;
            long declared = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? connection.getContentLengthLong() : connection.getContentLength();
            length[0] = declared;
            downloadLength = declared;
            File output = new File(destination);
            if (output.getParentFile() != null) output.getParentFile().mkdirs();
            try (InputStream input = connection.getInputStream();
                 FileOutputStream file = new FileOutputStream(output)) {
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = input.read(buffer)) > 0;) {
                    // The flag is seen only after a read returns, so a stalled read ends at the 30
                    // second timeout rather than at once.
                    if (downloadCancelled) return -6;
                    file.write(buffer, 0, read);
                }
                file.getFD().sync();
            }
            return HttpURLConnection.HTTP_OK;
        } catch (UnknownHostException failure) {
            return -1;
        } catch (SocketTimeoutException failure) {
            return -3;
        } catch (IOException failure) {
            return -2;
        } catch (Exception failure) {
            return -5;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns an empty string once the package is committed to Android's installer, otherwise a
     * message for the user. The final outcome arrives later through InstallResultReceiver.
     */
    public static String installPackage(String path) {
        try {
        Context context = activity != null ? activity : starter;
        if (context == null) return "The launcher is not ready";
        // Without the install permission, send the user to the setting first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UI.post(() -> {
                try {
                    context.startActivity(settings);
                } catch (RuntimeException ignored) {
                }
            });
            // Nothing is installed on this call; the user must call again after granting the
            // permission.
            return "Allow ObveLia to install apps (Android opened the setting),"
                    + " then choose Update again";
        }
        File staged = new File(path);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(context.getPackageName());
        // The session is sized from the staged file, and the whole file is written as one entry
        // named ObveLia.apk.
        parameters.setSize(staged.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 this asks that the update proceed without a confirmation prompt where
            // Android allows it.
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(parameters);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(staged);
                 OutputStream output = session.openWrite("ObveLia.apk", 0, staged.length())) {
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = input.read(buffer)) > 0;) output.write(buffer, 0, read);
                session.fsync(output);
            } catch (Exception failure) {
                // A session that was not committed is abandoned, so it does not stay open.
                session.abandon();
                throw failure;
            }
            Intent result = new Intent(context, InstallResultReceiver.class).setAction(INSTALL_ACTION);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Using sessionId as the request code keeps one PendingIntent per session. From API 31
            // the intent must be mutable, because the installer adds its status extras to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent callback = PendingIntent.getBroadcast(context.getApplicationContext(),
                    sessionId, result, flags);
            session.commit(callback.getIntentSender());
        }
        return "";
        } catch (Exception failure) {
            return "Android's installer did not take the update: " + failure.getMessage();
        }
    }

    /**
     * Reads a whole response into memory and returns it, or returns null with the reason in
     * status[0]. That is the HTTP status for a non-200 response, -4 when the body is over
     * maximumBytes, or the same negative codes as httpDownload. status[0] starts at -5, so a
     * disallowed URL returns null with -5.
     */
    public static byte[] httpGet(String address, boolean github, String userAgent, int maximumBytes, int[] status) {
        status[0] = -5;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            if (!allowedUrl(url)) return null;
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(github ? 15000 : 30000);
            connection.setRequestProperty("User-Agent", userAgent);
            // With github set, the GitHub JSON Accept header is sent and the read timeout is 15
            // seconds instead of 30.
            if (github) connection.setRequestProperty("Accept", "application/vnd.github+json");
            status[0] = connection.getResponseCode();
            if (status[0] != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = input.read(buffer)) > 0;) {
                    // The body may reach maximumBytes exactly; one byte more fails.
                    if (output.size() + read > maximumBytes) {
                        status[0] = -4;
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } catch (UnknownHostException failure) {
            status[0] = -1;
            return null;
        } catch (SocketTimeoutException failure) {
            status[0] = -3;
            return null;
        } catch (IOException failure) {
            status[0] = -2;
            return null;
        } catch (Exception failure) {
            status[0] = -5;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * When no app can open the link, a toast is shown instead of an exception.
     */
    public static void openUrl(String url) {
        Activity context = activity;
        if (context == null) return;
        UI.post(() -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception failure) {
                Toast.makeText(context, "No browser is available", Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void openFolder(String path) {
        Activity context = activity;
        if (context == null) return;
        UI.post(() -> {
            try {
                // Starts the tree picker at the given path inside this app's own documents
                // provider, asking for read and write access.
                Uri start = DocumentsContract.buildDocumentUri(ObveLiaDocumentsProvider.AUTHORITY,
                        ObveLiaDocumentsProvider.documentId(context.getFilesDir(), new File(path)));
                context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        .putExtra(DocumentsContract.EXTRA_INITIAL_URI, start), PICK_FOLDER);
            } catch (Exception failure) {
                Toast.makeText(context, "This device has no compatible folder browser", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Progress and outcome of one import, written by the worker thread and polled by the status
     * methods; volatile makes each write visible to the poller.
     */
    private static final class ImportState {
        volatile boolean pending;
        volatile double progress;
        volatile String path = "";
        volatile String error = "";

        /**
         * In order: pending ("1" or "0"), progress as a decimal from 0 to 1, path, error. Path and
         * error are "" when unset.
         */
        String[] fields() {
            return new String[]{
                    pending ? "1" : "0", Double.toString(progress), path, error
            };
        }
    }

    /**
     * State of one started child, written by the main thread's event handlers and read by the
     * polling methods.
     */
    private static final class Child {
        /**
         * Starts true and only ever becomes false.
         */
        volatile boolean running = true;
        volatile int exitCode = 1;
        /**
         * Set by cancelChild; childExitReason then returns "".
         */
        volatile boolean cancelled;
        volatile String exitReason;
        final long created = SystemClock.elapsedRealtime();
        final long createdWall = System.currentTimeMillis();
        /**
         * Time the pid was first missing from the process list, or 0 while it is seen.
         */
        volatile long goneSince;
        volatile long lastAliveCheck;
        /**
         * Holds the child's pipe ends until the child takes them.
         */
        PipeBinder pipes;
        volatile int pid;
        ServiceConnection keepalive;
        /**
         * True only for children started as activities; resumeRunningGame looks only at these.
         */
        volatile boolean game;
        volatile boolean reported;
        volatile String program = "";
        volatile boolean closing;
        volatile String closeReason;
    }

    /**
     * Hands two pipe ends to the child process exactly once, through the first call transaction code, and only
     * to callers running under this app's uid.
     */
    private static final class PipeBinder extends android.os.Binder {
        private ParcelFileDescriptor input;
        private ParcelFileDescriptor output;

        PipeBinder(ParcelFileDescriptor input, ParcelFileDescriptor output) {
            this.input = input;
            this.output = output;
        }

        /**
         * Synchronized with close, so two transactions cannot both hand out the pipes.
         */
        @Override
        protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            data.enforceInterface("org.obvelia.android.SessionPipes");
            // A caller from another uid is refused before any descriptor is written.
            if (Binder.getCallingUid() != android.os.Process.myUid()) {
                throw new SecurityException("Session pipes are private to ObveLia");
            }
            if (input == null || output == null) {
                throw new IllegalStateException("Session pipes were already attached");
            }
            reply.writeNoException();
            input.writeToParcel(reply, 0);
            output.writeToParcel(reply, 0);
            // The reply carries its own copies; the pipes can be handed out only once.
            close();
            return true;
        }

        /**
         * A second call does nothing, because the fields are already null.
         */
        synchronized void close() {
            try {
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
            try {
                if (output != null) output.close();
            } catch (IOException ignored) {
            }
            input = null;
            output = null;
        }
    }

    /** A short name for the common fatal signals, or an empty string. */
    static String signalName(int signal) {
        // The leading space lets callers append the result straight after the number.
        switch (signal) {
            case 4: return " (illegal instruction)";
            case 6: return " (abort)";
            case 7: return " (bus error)";
            case 8: return " (arithmetic exception)";
            case 9: return " (killed)";
            case 11: return " (segmentation fault)";
            case 15: return " (terminated)";
            default: return "";
        }
    }

    /**
     * Turns one ApplicationExitInfo into {crashed "1" or "0", reason, status, cause}. Crashes,
     * ANRs, failed starts and the fault signals count as crashes, and every other reason does not.
     * Unknown reasons keep both numbers in the text. The description is cut to 160 characters.
     */
    static String[] describeExit(ApplicationExitInfo exit) {
        // The US locale keeps the numbers in ASCII digits whatever the device language.
        java.util.Locale locale = java.util.Locale.US;
        int reason = exit.getReason();
        int status = exit.getStatus();
        String cause;
        boolean crashed;
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                crashed = true;
                cause = String.format(locale, "native crash, signal %d%s", status, signalName(status));
                break;
            case ApplicationExitInfo.REASON_CRASH:
                crashed = true;
                cause = "Java crash";
                break;
            case ApplicationExitInfo.REASON_ANR:
                crashed = true;
                cause = "not responding (ANR)";
                break;
            case ApplicationExitInfo.REASON_EXIT_SELF:
                crashed = false;
                cause = String.format(locale, "it exited (code %d)", status);
                break;
            case ApplicationExitInfo.REASON_SIGNALED:
                // Kill and terminate signals are decisions; the others mean the process broke.
                crashed = status == 4 || status == 6 || status == 7
                        || status == 8 || status == 11;
                cause = String.format(locale, "signal %d%s", status, signalName(status));
                break;
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                crashed = false;
                cause = "the user closed it (force stop)";
                break;
            case ApplicationExitInfo.REASON_USER_STOPPED:
                crashed = false;
                cause = "the user stopped the app";
                break;
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                crashed = false;
                cause = "the app was updated or changed";
                break;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                crashed = false;
                cause = "low memory: Android closed it to free memory";
                break;
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                crashed = false;
                cause = "a permission changed";
                break;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                crashed = false;
                cause = "it used too many resources in the background";
                break;
            case ApplicationExitInfo.REASON_FREEZER:
                crashed = false;
                cause = "it was frozen in the background";
                break;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                crashed = false;
                cause = "a process it depends on ended";
                break;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                crashed = true;
                cause = "failed to start";
                break;
            default:
                crashed = false;
                cause = String.format(locale, "Android's exit reason %d, status %d", reason, status);
                break;
        }
        String description = exit.getDescription();
        if (description != null && !description.isEmpty()) {
            if (description.length() > 160) description = description.substring(0, 160);
            cause += " [" + description + "]";
        }
        return new String[]{
                crashed ? "1" : "0",
                Integer.toString(reason),
                Integer.toString(status),
                cause
        };
    }

    /**
     * Called by both initializers with this process's files folder and native library folder.
     */
    static native void nativeInitialize(String files, String nativeLibraries);
}
