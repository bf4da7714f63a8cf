/*
 * Serves files under the static root folder as documents of another app, in the form the system
 * picker hands them over. A test sets root, fills it with write, and builds URIs with document.
 * query and openFile then map the id in the URI back to a file under root. query answers one row
 * per document, or one per child for a children URI. openFile opens that file read-only. Insert,
 * delete, update and getType change nothing.
 */
package com.dalnelix.mymusik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Another app's documents, as the system's picker, share sheet or documents provider hands them
 * over: each document is a file under root, its id the path relative to root, its display name the
 * file name. Serves document, tree document and children URIs.
 */
public class TestDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.example.documents";
    /**
     * Shared by every instance and by the static helpers, so it must be set before write, query or
     * openFile resolve any id.
     */
    static File root;

    /**
     * buildDocumentUri encodes "/" inside the id, so "album/track.mp3" stays one path segment, and
     * getPathSegments gives it back decoded for query and openFile.
     */
    static Uri document(String documentId) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, documentId);
    }

    static void write(String documentId, String content) throws IOException {
        File file = new File(root, documentId);
        // Creates missing parent folders, so a nested id such as "album/disc/track.mp3" can be
        // written into an empty root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes a plain file system path, not a document id, so a test can check a copy written
     * outside root.
     */
    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // A children URI ends in ".../document/<id>/children", so the id is the segment before
        // "children", and otherwise it is the last segment.
        boolean children = "children".equals(segments.get(segments.size() - 1));
        File file = new File(root, segments.get(segments.size() - (children ? 2 : 1)));
        MatrixCursor cursor = new MatrixCursor(new String[] {
                Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME});
        for (File entry : children ? file.listFiles() : new File[] {file}) {
            // The type goes by the name alone: "notes.txt" gives text/plain, and any other file,
            // even "cover.jpg", gives audio/mpeg.
            String type = entry.isDirectory() ? Document.MIME_TYPE_DIR
                    : entry.getName().endsWith(".txt") ? "text/plain" : "audio/mpeg";
            // The id is the path relative to root, so a child of "album" gets "album/x.mp3", the
            // same form that write and document take. The projection is ignored, so every row has
            // these three columns.
            cursor.addRow(new Object[] {root.toPath().relativize(entry.toPath()).toString(), type, entry.getName()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only.
        return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
