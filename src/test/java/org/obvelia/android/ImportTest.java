/*
 * Tests importing ISOs, mod folders, drivers and hackpacks chosen in the system picker, with a
 * local ContentProvider playing the app whose files are picked. Each test writes source files
 * under a picked folder in the cache and starts an import through NativeBridge. It then answers
 * the picker the launcher opened, after checking its request code, with a document or tree URI
 * built from a relative path. The copy runs after the answer, so finished polls a status until its
 * first field reads 0. The third field then holds the result path and the fourth an error message.
 * Free space is set through ShadowStatFs so the storage checks can be made to pass or fail.
 */
package org.obvelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

/** Imports picked in the system picker, whose part, and that of the app it picks from, is played here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class ImportTest {
    /**
     * Authority the local provider is registered under; every picked URI is built with it.
     */
    private static final String PICKED = "org.obvelia.test.picked";
    /**
     * Static so the provider instance, which Robolectric constructs, reads the same folder the
     * test writes into.
     */
    private static File picked;
    private LauncherActivity launcher;
    private File files;

    /** Another app's documents: the folder picked, by its relative paths as document ids. */
    public static class PickedDocuments extends ContentProvider {
        /**
         * Returns one row for the document, or one row per child when the URI ends in children, as
         * child listings of a tree do; the document id is resolved against picked.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                            String order) {
            File file = new File(picked, DocumentsContract.getDocumentId(uri));
            MatrixCursor rows = new MatrixCursor(projection);
            // listFiles has no fixed order, so children come back in whatever order the file
            // system gives.
            for (File entry : uri.getLastPathSegment().equals("children")
                    ? file.listFiles() : new File[]{file}) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The id is the path relative to picked with any trailing slash removed, since
                    // a folder's file URI ends in one; any column not matched before gets the MIME
                    // type, which is the folder type or application/zip for every file.
                    row[i] = projection[i].equals(Document.COLUMN_DOCUMENT_ID)
                            ? picked.toURI().relativize(entry.toURI()).getPath().replaceAll("/$", "")
                            : projection[i].equals(Document.COLUMN_DISPLAY_NAME) ? entry.getName()
                            : projection[i].equals(Document.COLUMN_SIZE) ? entry.length()
                            : entry.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip";
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every document opens read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(picked, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining members return fixed values; only query and openFile serve data.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection,
                                    String[] arguments) { return 0; }
    }

    @Before
    public void launcher() {
        // The launcher starts the pickers, and its files and cache folders decide where imports
        // land and where source files are written.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        files = launcher.getFilesDir();
        picked = new File(launcher.getCacheDir(), "picked");
        // Registers the provider under PICKED so that content URIs with that authority reach it.
        Robolectric.setupContentProvider(PickedDocuments.class, PICKED);
        // About 4 GB free on the device.
        ShadowStatFs.registerStats(files, 1_000_000, 1_000_000, 1_000_000);
    }

    /**
     * Creates the file and its parent folders; each byte is i*31 plus the path length, truncated,
     * so files with different paths differ in content.
     */
    private File write(String path, int size) throws Exception {
        File file = new File(picked, path);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + path.length());
        Files.write(file.toPath(), data);
        return file;
    }

    private static Uri document(File file) {
        // The relative path becomes the document id, which PickedDocuments resolves back against
        // picked.
        return DocumentsContract.buildDocumentUri(PICKED, picked.toURI().relativize(file.toURI()).getPath());
    }

    private static Uri tree(String folder) {
        // A tree URI whose root document id is the folder's relative path.
        return DocumentsContract.buildTreeDocumentUri(PICKED, folder);
    }

    /** Answers the picker the launcher opened with the given request code. */
    private void pick(int request, int result, Intent data) {
        // The picker start is posted to the main thread, so the looper must run before it can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(request, picker.requestCode);
        // The result is returned against the same intent the launcher started.
        shadowOf(launcher).receiveResult(picker.intent, result, data);
    }

    /** The first status read that is no longer pending. */
    private static String[] finished(Supplier<String[]> status) throws Exception {
        // A one-slot holder so the lambda can keep the last status it read.
        String[][] read = new String[1][];
        // If until gives up before the first field reads 0, the assertion fails; otherwise the
        // last read is returned.
        assertTrue(NativeSide.until(() -> (read[0] = status.get())[0].equals("0")));
        return read[0];
    }

    @Test
    public void isoIsCopiedIntoImports() throws Exception {
        // Three MiB plus five bytes, a size that is not a whole number of MiB.
        File iso = write("Game.iso", 3 * 1024 * 1024 + 5);
        NativeBridge.selectIso();
        // The first field is 1 while the picker is waiting for an answer.
        assertEquals("1", NativeBridge.isoStatus()[0]);
        pick(NativeBridge.PICK_ISO, Activity.RESULT_OK, new Intent().setData(document(iso)));
        File copy = new File(files, "imports/Game.iso");
        // When done the status holds 1.0 in the second field, the copy's path and an empty
        // message.
        assertArrayEquals(new String[]{"0", "1.0", copy.getAbsolutePath(), ""},
                finished(NativeBridge::isoStatus));
        assertArrayEquals(Files.readAllBytes(iso.toPath()), Files.readAllBytes(copy.toPath()));
        // Unlike the mod and driver paths, the ISO path can still be read after the first read.
        assertEquals(copy.getAbsolutePath(), NativeBridge.isoStatus()[2]);
    }

    @Test
    public void cancelledPickEndsWithoutError() throws Exception {
        NativeBridge.selectIso();
        pick(NativeBridge.PICK_ISO, Activity.RESULT_CANCELED, null);
        // A cancelled pick goes back to 0 with 0.0, no path and no message.
        assertArrayEquals(new String[]{"0", "0.0", "", ""}, NativeBridge.isoStatus());
    }

    @Test
    public void modFolderNeedsPackJsonAndNeverOverwrites() throws Exception {
        write("MyMod/pack.json", 10);
        write("MyMod/textures/a.png", 2000);
        File mods = new File(files, "config/ObveLia/Mods");
        // Importing the same folder twice gives MyMod and then MyMod-2 beside it, leaving the
        // first copy in place.
        for (String expected : new String[]{"MyMod", "MyMod-2"}) {
            NativeBridge.importMod();
            pick(NativeBridge.PICK_MOD, Activity.RESULT_OK,
                    new Intent().setData(tree("MyMod")));
            String[] status = finished(NativeBridge::modStatus);
            assertEquals(new File(mods, expected).getAbsolutePath(), status[2]);
            // A second read returns an empty path, so the mod path is handed out only once.
            assertEquals("", NativeBridge.modStatus()[2]);
            // Nested files are copied in full; the texture keeps all 2000 bytes.
            assertEquals(2000, new File(mods, expected + "/textures/a.png").length());
        }

        // A folder without pack.json is refused with a message and copies nothing, so Mods still
        // holds two folders.
        write("Loose/readme.txt", 10);
        NativeBridge.importMod();
        pick(NativeBridge.PICK_MOD, Activity.RESULT_OK,
                new Intent().setData(tree("Loose")));
        assertEquals("Select the mod folder containing pack.json",
                finished(NativeBridge::modStatus)[3]);
        assertEquals(2, mods.list().length);
    }

    @Test
    public void driverIsStoredAsZipAndItsPathReadOnce() throws Exception {
        File driver = write("turnip.zip", 4096);
        NativeBridge.importDriver();
        pick(NativeBridge.PICK_DRIVER, Activity.RESULT_OK, new Intent().setData(document(driver)));
        String path = finished(NativeBridge::driverStatus)[2];
        // The driver lands under drivers with an import- prefix and a .zip suffix; the part in
        // between is not checked.
        assertTrue(path.startsWith(new File(files, "drivers/import-").getAbsolutePath()));
        assertTrue(path.endsWith(".zip"));
        assertEquals(4096, new File(path).length());
        // As with mods, the driver path can be read only once.
        assertEquals("", NativeBridge.driverStatus()[2]);
    }

    @Test
    public void hackpackFilesAndFolderAreCopied() throws Exception {
        File hackpack = new File(files, "imports/hackpack");
        // The data URI and the clip items together name a.pkg twice and b.rap once.
        Intent two = new Intent().setData(document(write("a.pkg", 100)));
        two.setClipData(ClipData.newRawUri("", document(write("b.rap", 50))));
        two.getClipData().addItem(new ClipData.Item(document(new File(picked, "a.pkg"))));
        NativeBridge.importHackpack(false);
        pick(NativeBridge.PICK_HACKPACK_FILES, Activity.RESULT_OK, two);
        assertEquals(hackpack.getAbsolutePath(), finished(NativeBridge::hackpackStatus)[2]);
        // The repeated a.pkg is copied only once, which leaves two files.
        assertEquals(2, hackpack.list().length);

        NativeBridge.importHackpack(false);
        // A single picked file gives its own path as the result instead of the hackpack folder,
        // keeping its upper-case ZIP extension.
        pick(NativeBridge.PICK_HACKPACK_FILES, Activity.RESULT_OK,
                new Intent().setData(document(write("Pack.ZIP", 70))));
        assertEquals(new File(hackpack, "Pack.ZIP").getAbsolutePath(),
                finished(NativeBridge::hackpackStatus)[2]);

        // A game folder that mixes files the import keeps with files it drops.
        for (String path : new String[]{"BLUS/USRDIR/EBOOT.BIN", "BLUS/USRDIR/data.psarc",
                "BLUS/PARAM.SFO", "BLUS/readme.txt", "BLUS/TROPDIR/t.pkg",
                "BLUS/game/NPUA80882/x.pkg", "BLUS/game/OTHER/y.pkg",
                "BLUS/exdata/NPUA80882-a.edat", "BLUS/exdata/other.rap"}) {
            write(path, 10);
        }
        // true asks for a folder tree instead of files, so the answer goes to the tree request.
        NativeBridge.importHackpack(true);
        pick(NativeBridge.PICK_HACKPACK_TREE, Activity.RESULT_OK,
                new Intent().setData(tree("BLUS")));
        File copy = new File(hackpack, "BLUS");
        assertEquals(copy.getAbsolutePath(), finished(NativeBridge::hackpackStatus)[2]);
        // Kept: the USRDIR contents, PARAM.SFO, and the game and exdata entries whose names
        // contain NPUA80882.
        for (String kept : new String[]{"USRDIR/EBOOT.BIN", "USRDIR/data.psarc", "PARAM.SFO",
                "game/NPUA80882/x.pkg", "exdata/NPUA80882-a.edat"}) {
            assertTrue(kept, new File(copy, kept).isFile());
        }
        // Dropped: the loose text file, TROPDIR, a game folder with another name, and an exdata
        // file without NPUA80882.
        for (String dropped : new String[]{"readme.txt", "TROPDIR", "game/OTHER",
                "exdata/other.rap"}) {
            assertFalse(dropped, new File(copy, dropped).exists());
        }
    }

    @Test
    public void unsafeNamesDeepModsAndFullStorageFail() throws Exception {
        NativeBridge.selectIso();
        // On the test host a backslash is an ordinary character in a file name, so the picked
        // document's display name contains one and must be refused.
        pick(NativeBridge.PICK_ISO, Activity.RESULT_OK,
                new Intent().setData(document(write("bad\\name.iso", 10))));
        assertEquals("The document has an invalid file name", finished(NativeBridge::isoStatus)[3]);

        StringBuilder deep = new StringBuilder("Deep");
        // Deep plus 34 nested d folders puts pack.json 35 folders down, past the 32-level limit.
        for (int i = 0; i < 34; i++) deep.append("/d");
        write(deep + "/pack.json", 1);
        NativeBridge.importMod();
        pick(NativeBridge.PICK_MOD, Activity.RESULT_OK,
                new Intent().setData(tree("Deep")));
        assertEquals("Mod folder nesting exceeds 32 levels", finished(NativeBridge::modStatus)[3]);
        // The refused mod leaves nothing in Mods.
        assertEquals(0, new File(files, "config/ObveLia/Mods").list().length);

        // 40 MB free: less than an image's size plus 64 MiB.
        ShadowStatFs.registerStats(files, 10_000, 10_000, 10_000);
        // 10,000 blocks of ShadowStatFs's 4096 bytes give 40,960,000 bytes, less than a 1000-byte
        // image plus 67,108,864 bytes.
        NativeBridge.selectIso();
        pick(NativeBridge.PICK_ISO, Activity.RESULT_OK,
                new Intent().setData(document(write("Big.iso", 1000))));
        assertEquals("Not enough free storage to copy the selected ISO",
                finished(NativeBridge::isoStatus)[3]);
        // Nothing is left in imports after the refusal.
        assertFalse(new File(files, "imports/Big.iso").exists());
    }
}
