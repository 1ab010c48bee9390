/*
 * Drives the app's documents provider the way the system picker would. It checks the single root,
 * the order of a folder listing, and creating, writing, renaming and deleting files against the
 * real files folder. It also checks that ids and names which leave that folder or are malformed
 * are refused. Each test gets a fresh provider from the setup method, and files points at its
 * context's files folder so results can be checked on disk. The last test moves to the launcher:
 * opening a folder starts the tree picker at that folder's id, and a result for that picker must
 * not complete a driver import waiting on its own picker.
 */
package org.obvelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The files folder as the system picker sees it through the app's documents provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class DocumentsProviderTest {
    /**
     * Built fresh before each test; every document id it is given resolves inside its files
     * folder.
     */
    private ObveLiaDocumentsProvider provider;
    private File files;

    @Before
    public void provider() {
        // Attached with the manifest's provider entry, as Android does.
        provider = Robolectric.buildContentProvider(ObveLiaDocumentsProvider.class).create().get();
        // The same folder the provider serves, kept so results can be checked directly on disk.
        files = provider.getContext().getFilesDir();
    }

    /**
     * Collects display names in cursor order, so callers can assert ordering as well as contents;
     * the cursor is left past its last row.
     */
    private static List<String> names(Cursor rows) {
        List<String> names = new ArrayList<>();
        while (rows.moveToNext()) {
            names.add(rows.getString(rows.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        }
        return names;
    }

    @Test
    public void pickerBrowsesCreatesRenamesAndDeletes() throws Exception {
        Cursor roots = provider.queryRoots(null);
        assertTrue(roots.moveToFirst());
        // The root's document id is the literal "root", which the later calls pass as a parent id.
        assertEquals("root", roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
        assertEquals("ObveLia", roots.getString(roots.getColumnIndex(Root.COLUMN_TITLE)));
        assertEquals(R.drawable.obvelia_icon, roots.getInt(roots.getColumnIndex(Root.COLUMN_ICON)));
        assertEquals(1, roots.getCount());

        // createDocument returns the new document's id; the ids of mods and notes are kept for
        // nested creation, opening and the path checks below.
        String mods = provider.createDocument("root", Document.MIME_TYPE_DIR, "mods");
        String notes = provider.createDocument(mods, "text/plain", "notes.txt");
        provider.createDocument("root", "text/plain", "b.txt");
        provider.createDocument("root", "text/plain", "A.txt");
        provider.createDocument("root", Document.MIME_TYPE_DIR, "Saves");
        provider.createDocument("root", "text/plain", ".hidden");
        // Folders come before files and each group is sorted without regard to case (mods before
        // Saves, A.txt before b.txt), and the dot-named file is left out of the listing.
        assertEquals(Arrays.asList("mods", "Saves", "A.txt", "b.txt"),
                names(provider.queryChildDocuments("root", null, (String) null)));

        // Mode rw gives a writable descriptor; the five bytes written here are what the size check
        // below expects.
        try (ParcelFileDescriptor open = provider.openDocument(notes, "rw", null);
             FileOutputStream output = new FileOutputStream(open.getFileDescriptor())) {
            output.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        Cursor note = provider.queryDocument(notes, null);
        assertTrue(note.moveToFirst());
        assertEquals("text/plain", note.getString(note.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        assertEquals(5, note.getLong(note.getColumnIndex(Document.COLUMN_SIZE)));
        assertTrue((note.getInt(note.getColumnIndex(Document.COLUMN_FLAGS))
                & Document.FLAG_SUPPORTS_DELETE) != 0);

        String todo = provider.renameDocument(notes, "todo.txt");
        assertEquals("hello", new String(Files.readAllBytes(new File(files, "mods/todo.txt").toPath()),
                StandardCharsets.UTF_8));
        assertTrue(provider.isChildDocument("root", todo));
        // Arguments are parent then child, so a file is not a parent of the folder that holds it.
        assertFalse(provider.isChildDocument(todo, mods));
        // A null root leaves the provider to work out the path from the document alone; the
        // expected chain runs from the root through mods to the file.
        DocumentsContract.Path path = provider.findDocumentPath(null, todo);
        assertEquals("root", path.getRootId());
        assertEquals(Arrays.asList("root", mods, todo), path.getPath());

        provider.deleteDocument(mods);
        assertFalse(new File(files, "mods").exists());
    }

    @Test
    public void documentsOutsideTheFilesFolderAndBadNamesAreRefused() throws Exception {
        // The sibling folder is created first so a refusal cannot come only from the target being
        // absent.
        new File(files.getParentFile(), "shared_prefs").mkdirs();
        // Encodes a relative path that climbs out of the files folder into its sibling, as
        // URL-safe Base64 with no padding or line breaks, so the id decodes cleanly and can only
        // be refused for where it points.
        String outside = Base64.encodeToString("../shared_prefs".getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        assertThrows(FileNotFoundException.class, () -> provider.queryChildDocuments(outside, null, (String) null));
        assertThrows(FileNotFoundException.class, () -> provider.deleteDocument(outside));
        // %%% is not valid Base64, so this id cannot name any file.
        assertThrows(FileNotFoundException.class, () -> provider.queryDocument("%%%", null));
        assertFalse(provider.isChildDocument("root", outside));
        // The files folder's path followed by a 2 starts with the same string, yet a file inside
        // that folder must not be given an id.
        assertThrows(IOException.class, () -> ObveLiaDocumentsProvider.documentId(files,
                new File(files.getPath() + "2", "a")));

        // The root itself can be neither deleted nor renamed.
        assertThrows(FileNotFoundException.class, () -> provider.deleteDocument("root"));
        assertThrows(FileNotFoundException.class, () -> provider.renameDocument("root", "x"));
        // Each name would climb out, nest a folder through either slash, or be empty; passing the
        // name as the assertion message shows which case failed.
        for (String name : new String[]{"..", "a/b", "a\\b", ""}) {
            assertThrows(name, FileNotFoundException.class,
                    () -> provider.createDocument("root", "text/plain", name));
        }
        // Creating a name that already exists fails instead of overwriting the file or choosing
        // another name.
        provider.createDocument("root", "text/plain", "once.txt");
        assertThrows(FileNotFoundException.class,
                () -> provider.createDocument("root", "text/plain", "once.txt"));
        // Only once.txt exists afterwards, so none of the refused calls left anything behind.
        assertArrayEquals(new String[]{"once.txt"}, files.list());
    }

    @Test
    public void openFolderStartsTheTreePickerAtThatFolder() throws Exception {
        // openFolder needs a running launcher to start the picker from.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        File config = new File(files, "config");
        NativeBridge.openFolder(config.getPath());
        // The picker start is posted to the main thread and only runs once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The initial URI is the plain document URI built from config's document id.
        assertEquals(DocumentsContract.buildDocumentUri(ObveLiaDocumentsProvider.AUTHORITY,
                        ObveLiaDocumentsProvider.documentId(files, config)),
                picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        // A driver import waits on its own picker; a folder picked here is not its answer.
        NativeBridge.importDriver();
        // The result is delivered against the folder picker's intent and request, not the one the
        // driver import opened.
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                        ObveLiaDocumentsProvider.AUTHORITY,
                        ObveLiaDocumentsProvider.documentId(files, config))));
        // Room for a copy that must not start.
        Thread.sleep(300);
        // The driver import still shows 1 in its first field, with no path or message, and no
        // drivers folder was created.
        assertArrayEquals(new String[]{"1", "0.0", "", ""}, NativeBridge.driverStatus());
        assertFalse(new File(files, "drivers").exists());
    }
}
