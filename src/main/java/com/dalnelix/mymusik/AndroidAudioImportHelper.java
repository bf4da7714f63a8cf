/*
 * Copies audio from content URIs into local folders, either a picked set of items or a whole
 * document tree. copyAudioSelectionToDirectory gathers the URIs from an intent and copies each one
 * into a fresh timestamped batch folder. copyAudioTreeToDirectory walks a tree breadth-first with
 * a queue of PendingDirectory entries, recreating its folders and copying only audio documents.
 * Both paths name files through queryDisplayName, sanitizePathSegment and createUniqueFile, so a
 * name already taken gets a numbered variant instead of being overwritten, and both stream bytes
 * through copySingleUriToFile. Failures are logged and turned into empty strings or arrays rather
 * than thrown.
 */
package com.dalnelix.mymusik;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

public final class AndroidAudioImportHelper {
    private static final String TAG = "AndroidAudioImportHelper";

    private AndroidAudioImportHelper() {
    }

    /**
     * Returns the absolute paths of the files that copied successfully, in URI order. A URI whose
     * copy fails is left out, and a null argument or a folder that cannot be created gives an
     * empty array.
     */
    public static String[] copyAudioSelectionToDirectory(Context context, Intent intent, String targetDirectory) {
        ArrayList<String> copied = new ArrayList<>();
        if (context == null || intent == null || targetDirectory == null) {
            return new String[0];
        }

        ArrayList<Uri> uris = new ArrayList<>();
        // A single selection arrives in getData and a multiple one in ClipData. Both are read, and
        // a URI present in both is added once.
        Uri single = intent.getData();
        if (single != null) {
            uris.add(single);
        }
        if (intent.getClipData() != null) {
            // Only duplicates of the getData URI are dropped, so two equal ClipData items are both
            // copied; if the first copy succeeded, the second gets a numbered name from
            // createUniqueFile.
            int itemCount = intent.getClipData().getItemCount();
            for (int i = 0; i < itemCount; i++) {
                Uri item = intent.getClipData().getItemAt(i).getUri();
                if (item != null && !item.equals(single)) {
                    uris.add(item);
                }
            }
        }

        File root = ensureDirectory(new File(targetDirectory));
        if (root == null) {
            return new String[0];
        }
        // Each call gets its own AudioSelection_<millis> folder under the target, so separate
        // selections normally land in separate folders.
        File batch = ensureDirectory(new File(root, "AudioSelection_" + System.currentTimeMillis()));
        if (batch == null) {
            return new String[0];
        }

        for (Uri uri : uris) {
            String path = copySingleUriToDirectory(context, uri, batch.getAbsolutePath());
            if (path != null && !path.isEmpty()) {
                copied.add(path);
            }
        }

        return copied.toArray(new String[0]);
    }

    /**
     * Mirrors the tree into a folder named after the root document and returns a one-element array
     * holding that folder's path, not the copied file paths; copied only feeds the final log line.
     * A null argument, a folder that cannot be created or any exception gives an empty array, and
     * files written before an exception stay on disk.
     */
    public static String[] copyAudioTreeToDirectory(Context context, Uri treeUri, String targetDirectory) {
        long startedAt = System.currentTimeMillis();
        Log.i(TAG, "copyAudioTreeToDirectory start");
        if (context == null || treeUri == null || targetDirectory == null) {
            return new String[0];
        }

        ContentResolver resolver = context.getContentResolver();
        String rootDocumentId;
        try {
            rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri rootDocumentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId);
            String rootFolderName = sanitizePathSegment(queryDisplayName(resolver, rootDocumentUri));
            File targetRoot = ensureDirectory(new File(targetDirectory));
            if (targetRoot == null) {
                return new String[0];
            }
            // An existing folder with the root's name is reused, so importing the same tree again
            // merges the folders and adds numbered copies such as song_1.mp3 instead of replacing
            // files.
            File destinationRoot = ensureDirectory(new File(
                    targetRoot,
                    rootFolderName.isEmpty() ? "AudioFolder_" + System.currentTimeMillis() : rootFolderName));
            if (destinationRoot == null) {
                return new String[0];
            }

            // Breadth-first walk of the document tree, mirroring each directory locally
            ArrayDeque<PendingDirectory> pending = new ArrayDeque<>();
            pending.add(new PendingDirectory(rootDocumentId, destinationRoot));
            ArrayList<String> copied = new ArrayList<>();

            while (!pending.isEmpty()) {
                PendingDirectory current = pending.removeFirst();
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, current.documentId);
                Cursor cursor = resolver.query(childrenUri, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME
                }, null, null, null);
                // A null cursor skips only this directory, and the rest of the queue is still
                // walked.
                if (cursor == null) {
                    continue;
                }
                try {
                    int idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                    int mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                    int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    while (cursor.moveToNext()) {
                        // A missing column reads as "", so the row is dropped either by the
                        // empty-ID check or, for the MIME type, by the audio filter below.
                        String documentId = idIndex >= 0 ? cursor.getString(idIndex) : "";
                        String mimeType = mimeIndex >= 0 ? cursor.getString(mimeIndex) : "";
                        String displayName = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
                        if (documentId == null || documentId.isEmpty()) {
                            continue;
                        }

                        String safeName = sanitizePathSegment(displayName);
                        // The local folder is created before the directory is queued, so empty
                        // source folders are still mirrored; if creation fails, the whole subtree
                        // is skipped.
                        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                            if (safeName.isEmpty()) {
                                safeName = "Directory_" + System.currentTimeMillis();
                            }
                            File directory = ensureDirectory(new File(current.destinationDirectory, safeName));
                            if (directory != null) {
                                pending.add(new PendingDirectory(documentId, directory));
                            }
                            continue;
                        }

                        // Only MIME types beginning with "audio" are copied, such as "audio/mpeg";
                        // other files and a null type are ignored.
                        if (mimeType == null || !mimeType.startsWith("audio")) {
                            continue;
                        }

                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                        if (safeName.isEmpty()) {
                            safeName = "audio_import_" + System.currentTimeMillis();
                        }
                        File targetFile = createUniqueFile(current.destinationDirectory, safeName);
                        // A failed copy is dropped here without a message, because
                        // copySingleUriToFile has already logged it and deleted the partial file.
                        if (copySingleUriToFile(resolver, documentUri, targetFile)) {
                            copied.add(targetFile.getAbsolutePath());
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            Log.i(TAG, "copyAudioTreeToDirectory end copied=" + copied.size() + " elapsedMs=" + (System.currentTimeMillis() - startedAt));
            return new String[]{destinationRoot.getAbsolutePath()};
        } catch (Exception e) {
            Log.e(TAG, "copyAudioTreeToDirectory failed", e);
            return new String[0];
        }
    }

    /**
     * Streams sourceUri into targetFile through a 256 KiB (262144-byte) buffer and returns false
     * on a null stream or an I/O error. The target is opened before the null check, and is deleted
     * when false is returned.
     */
    private static boolean copySingleUriToFile(ContentResolver resolver, Uri sourceUri, File targetFile) {
        try {
            InputStream inputStream = resolver.openInputStream(sourceUri);
            try {
                FileOutputStream outputStream = new FileOutputStream(targetFile);
                try {
                    if (inputStream == null) {
                        targetFile.delete();
                        return false;
                    }
                    byte[] buffer = new byte[262144];
                    // read returns -1 only at end of stream, so the loop runs until then, and a
                    // zero count writes nothing.
                    for (int readCount = inputStream.read(buffer); readCount >= 0; readCount = inputStream.read(buffer)) {
                        outputStream.write(buffer, 0, readCount);
                    }
                    outputStream.flush();
                    return true;
                } finally {
                    outputStream.close();
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "copySingleUriToFile failed", e);
            targetFile.delete();
            return false;
        }
    }

    /**
     * Copies one URI into targetDirectory under its sanitized display name, or
     * audio_import_<millis> when no name is found, creating the folder if needed. Returns the new
     * file's absolute path, or "" on failure.
     */
    private static String copySingleUriToDirectory(Context context, Uri sourceUri, String targetDirectory) {
        ContentResolver resolver = context.getContentResolver();
        String displayName = queryDisplayName(resolver, sourceUri);
        if (displayName == null || displayName.isEmpty()) {
            displayName = "audio_import_" + System.currentTimeMillis();
        }

        File root = ensureDirectory(new File(targetDirectory));
        if (root == null) {
            return "";
        }

        File targetFile = createUniqueFile(root, sanitizePathSegment(displayName));
        return copySingleUriToFile(resolver, sourceUri, targetFile) ? targetFile.getAbsolutePath() : "";
    }

    /**
     * Returns the first row's DISPLAY_NAME, which can be null when the provider stores none.
     * Returns "" when the query gives no cursor, no row or no such column, or throws.
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryDisplayName failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * An existing path is returned as is; otherwise mkdirs creates it with any missing parents,
     * and null signals that creation failed.
     */
    private static File ensureDirectory(File directory) {
        if (directory.exists()) {
            return directory;
        }
        return directory.mkdirs() ? directory : null;
    }

    /**
     * Trims the value, then replaces separators and reserved characters with '_', e.g. " a/b:c? "
     * becomes "a_b_c_". Null, all-blank or all-dot input gives "", which callers replace with a
     * fallback.
     */
    private static String sanitizePathSegment(String value) {
        // Names made only of dots are refused because "." and ".." would resolve to the current or
        // parent directory instead of a new entry.
        if (value == null || value.trim().matches("\\.+")) {
            return "";
        }
        return value.trim()
                .replace('/', '_')
                .replace('\\', '_')
                .replace(':', '_')
                .replace('|', '_')
                .replace('<', '_')
                .replace('>', '_')
                .replace('"', '_')
                .replace('*', '_')
                .replace('?', '_');
    }

    /**
     * Returns a path in directory that does not exist yet, without creating it. A taken name gets
     * _1 to _9999 before the extension, so "song.mp3" becomes "song_1.mp3". A dot at the very
     * start or end does not count as an extension, so ".cache" becomes ".cache_1". After 9999
     * taken names, a millisecond timestamp is used.
     */
    private static File createUniqueFile(File directory, String fileName) {
        File candidate = new File(directory, fileName);
        if (!candidate.exists()) {
            return candidate;
        }

        String baseName = fileName;
        String extension = "";
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            baseName = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        }

        for (int index = 1; index < 10000; index++) {
            candidate = new File(directory, baseName + "_" + index + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        return new File(directory, baseName + "_" + System.currentTimeMillis() + extension);
    }

    /**
     * Queue entry that pairs a tree document ID with the local folder its children are copied
     * into.
     */
    private static final class PendingDirectory {
        private final String documentId;
        private final File destinationDirectory;

        private PendingDirectory(String documentId, File destinationDirectory) {
            this.documentId = documentId;
            this.destinationDirectory = destinationDirectory;
        }
    }
}
