/*
 * Exposes the app's private files directory to the system document picker as one browsable root,
 * translating between files and opaque document IDs. Every incoming ID passes through file(),
 * which decodes it and canonicalizes the result so that only entries beneath the files directory
 * are reached. Every outgoing ID is built by documentId() from a canonical path relative to that
 * directory. Query methods fill MatrixCursors row by row through include(), while create, rename
 * and delete act on disk directly and return fresh IDs. No state is kept between calls beyond the
 * context's files directory.
 */
package org.obvelia.android;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ObveLiaDocumentsProvider extends DocumentsProvider {
    static final String AUTHORITY = "org.obvelia.android.documents";
    /**
     * Fixed ID for the files directory itself, used both as the root ID and as its document ID;
     * every other entry gets an encoded relative path.
     */
    private static final String ROOT = "root";
    /**
     * Default root projection, used when the caller passes a null projection.
     */
    private static final String[] ROOT_COLUMNS = {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_AVAILABLE_BYTES
    };
    /**
     * Default document projection, used by both document queries when the projection is null.
     */
    private static final String[] DOC_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED
    };

    @Override
    public boolean onCreate() { return true; }

    /**
     * Resolved on every call, since onCreate does no setup and the provider holds no cached path.
     */
    private File root() { return getContext().getFilesDir(); }

    /**
     * Canonicalizes both paths, returns ROOT when they match, and otherwise requires the child to
     * start with the parent path plus a separator, so a sibling such as "files2" never matches
     * "files". The remainder is encoded as URL-safe Base64 with no padding or wrapping, so IDs
     * contain no slashes; for example, root /data/x/files and /data/x/files/mods/a.txt encode
     * "mods/a.txt".
     */
    static String documentId(File root, File f) throws IOException {
        File parent = root.getCanonicalFile();
        File child = f.getCanonicalFile();
        if (child.equals(parent)) {
            return ROOT;
        }
        String prefix = parent.getPath() + File.separator;
        if (!child.getPath().startsWith(prefix)) {
            throw new IOException("Folder is outside the ObveLia profile");
        }
        return Base64.encodeToString(
                child.getPath().substring(prefix.length()).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    /**
     * Inverse of documentId, using the same Base64 flags. The decoded name is canonicalized after
     * joining it to the root, so ".." segments resolve before the prefix check. Malformed Base64
     * raises IllegalArgumentException, which is reported the same way as a path outside the root.
     */
    private File file(String documentId) throws FileNotFoundException {
        try {
            File root = root().getCanonicalFile();
            if (ROOT.equals(documentId)) {
                return root;
            }
            String name = new String(
                    Base64.decode(documentId, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING),
                    StandardCharsets.UTF_8);
            File file = new File(root, name).getCanonicalFile();
            // Only strict descendants pass here; the root itself is reachable only through the
            // ROOT ID.
            if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                throw new IOException();
            }
            return file;
        } catch (IllegalArgumentException | IOException e) {
            throw new FileNotFoundException("Invalid ObveLia document");
        }
    }

    /**
     * Takes the text after the last dot, lowercased with Locale.ROOT so the lookup does not depend
     * on the device locale; "Save.ZIP" looks up "zip". A name with no dot looks up an empty
     * extension, and an unknown type falls back to the generic binary type.
     */
    private static String mime(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        int dot = file.getName().lastIndexOf('.');
        String extension = dot < 0 ? "" : file.getName().substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Fills only the requested columns, in projection order. The ID is computed before newRow, so
     * a file that fails the containment check adds no partial row.
     */
    private void include(MatrixCursor cursor, File file) throws FileNotFoundException {
        try {
            String id = documentId(root(), file);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                if (column.equals(Document.COLUMN_DOCUMENT_ID)) {
                    row.add(column, id);
                } else if (column.equals(Document.COLUMN_DISPLAY_NAME)) {
                    row.add(column, id.equals(ROOT) ? "ObveLia" : file.getName());
                } else if (column.equals(Document.COLUMN_MIME_TYPE)) {
                    row.add(column, mime(file));
                } else if (column.equals(Document.COLUMN_SIZE)) {
                    // Directories report no size.
                    row.add(column, file.isDirectory() ? null : file.length());
                } else if (column.equals(Document.COLUMN_LAST_MODIFIED)) {
                    row.add(column, file.lastModified());
                } else if (column.equals(Document.COLUMN_FLAGS)) {
                    // Directories accept new children and files accept writes. The root is never
                    // offered rename or delete, which matches the guards in renameDocument and
                    // deleteDocument.
                    int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
                    if (!id.equals(ROOT))
                        flags |= Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE;
                    row.add(column, flags);
                }
            }
        } catch (IOException e) {
            // Files that resolve outside the profile (e.g. through symlinks) are rejected.
            throw new FileNotFoundException("Document is outside the ObveLia profile");
        }
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Always returns exactly one root row.
        MatrixCursor result = new MatrixCursor(projection == null ? ROOT_COLUMNS : projection);
        MatrixCursor.RowBuilder row = result.newRow();
        for (String column : result.getColumnNames()) {
            if (column.equals(Root.COLUMN_ROOT_ID)) {
                row.add(column, ROOT);
            } else if (column.equals(Root.COLUMN_DOCUMENT_ID)) {
                row.add(column, ROOT);
            } else if (column.equals(Root.COLUMN_TITLE)) {
                row.add(column, "ObveLia");
            } else if (column.equals(Root.COLUMN_SUMMARY)) {
                row.add(column, "Mods, saves and logs");
            } else if (column.equals(Root.COLUMN_FLAGS)) {
                // FLAG_SUPPORTS_IS_CHILD tells the system it may call isChildDocument for this
                // root.
                row.add(column, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
            } else if (column.equals(Root.COLUMN_ICON)) {
                row.add(column, R.drawable.obvelia_icon);
            } else if (column.equals(Root.COLUMN_AVAILABLE_BYTES)) {
                // Free space is read from the filesystem that holds the files directory.
                row.add(column, new StatFs(root().getPath()).getAvailableBytes());
            }
        }
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = file(documentId);
        // file() validates only the location, not existence, so existence is checked here.
        if (!file.exists()) throw new FileNotFoundException("ObveLia document is unavailable");
        MatrixCursor result = new MatrixCursor(projection == null ? DOC_COLUMNS : projection);
        include(result, file);
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        // listFiles returns null when the entry is not a directory or cannot be read.
        File[] children = file(parentDocumentId).listFiles();
        if (children == null) throw new FileNotFoundException("Cannot read ObveLia folder");
        // Directories come before files, then names compare case-insensitively.
        Arrays.sort(children, (left, right) -> {
            if (left.isDirectory() != right.isDirectory())
                return left.isDirectory() ? -1 : 1;
            return String.CASE_INSENSITIVE_ORDER.compare(left.getName(), right.getName());
        });
        MatrixCursor result = new MatrixCursor(projection == null ? DOC_COLUMNS : projection);
        // Names starting with a dot are left out after sorting.
        for (File child : children)
            if (!child.getName().startsWith(".")) include(result, child);
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        File file = file(documentId);
        if (file.isDirectory()) throw new FileNotFoundException("Select a file");
        // The picker's mode string, such as "r" or "rw", is converted to open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            // Both IDs are decoded and canonicalized, so any descendant depth counts; an invalid
            // ID yields false instead of an exception.
            return file(documentId).getPath().startsWith(file(parentDocumentId).getPath() + File.separator);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public DocumentsContract.Path findDocumentPath(String parentDocumentId, String childDocumentId)
            throws FileNotFoundException {
        File child = file(childDocumentId);
        File parent = file(parentDocumentId == null ? ROOT : parentDocumentId);
        // && binds tighter than ||, so the child must exist and either be the parent itself or lie
        // beneath it; a null parent is checked as ROOT.
        if (!child.exists() || !child.equals(parent)
                && !isChildDocument(parentDocumentId == null ? ROOT : parentDocumentId, childDocumentId))
            throw new FileNotFoundException("Document is outside the requested folder");
        List<String> path = new ArrayList<>();
        File current = child;
        // Walks upward from the child, prepending each ID until the parent is reached, so the list
        // runs from parent to child. For a null parent and child mods/a.txt, this gives ROOT, then
        // the ID of "mods", then the ID of "mods/a.txt".
        while (current != null) {
            try {
                path.add(0, documentId(root(), current));
                if (current.getCanonicalFile().equals(parent.getCanonicalFile()))
                    break;
                current = current.getParentFile();
            } catch (IOException e) {
                throw new FileNotFoundException("Cannot resolve ObveLia document path");
            }
        }
        // A root ID is given only when no parent was passed.
        return new DocumentsContract.Path(parentDocumentId == null ? ROOT : null, path);
    }

    /**
     * Rejects empty, "." and "..", either slash and NUL, so the name always denotes a single entry
     * inside its parent.
     */
    private static String validName(String name) throws FileNotFoundException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.contains("/") || name.contains("\\") || name.indexOf(0) >= 0)
            throw new FileNotFoundException("Invalid file name");
        return name;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = file(parentDocumentId);
        if (!parent.isDirectory()) throw new FileNotFoundException("Select a folder");
        File created = new File(parent, validName(displayName));
        if (created.exists()) throw new FileNotFoundException("A file with that name already exists");
        try {
            // The directory MIME type creates a folder and anything else creates an empty file,
            // with the display name used as given; a false return from either call counts as
            // failure.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !created.mkdir() : !created.createNewFile())
                throw new IOException();
            return documentId(root(), created);
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot create ObveLia document");
        }
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        // The root is refused before its ID is decoded.
        if (documentId.equals(ROOT)) throw new FileNotFoundException("Cannot rename the profile root");
        File source = file(documentId);
        // The target stays in the same parent folder, so a rename never moves an entry.
        File target = new File(source.getParentFile(), validName(displayName));
        // An existing target is rejected before renameTo is attempted.
        if (target.exists() || !source.renameTo(target)) throw new FileNotFoundException("Cannot rename ObveLia document");
        try {
            return documentId(root(), target);
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot rename ObveLia document");
        }
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        // The root is refused here so the whole files directory cannot be removed.
        if (documentId.equals(ROOT)) throw new FileNotFoundException("Cannot delete the profile root");
        delete(file(documentId));
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Each child is
     * re-encoded and decoded, so it must still resolve inside the root; the first failure stops
     * the walk and leaves earlier deletions in place.
     */
    private void delete(File file) throws FileNotFoundException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) {
            try { delete(file(documentId(root(), child))); } catch (IOException e) { throw new FileNotFoundException("Cannot delete ObveLia document"); }
        }
        if (!file.delete()) throw new FileNotFoundException("Cannot delete ObveLia document");
    }
}
