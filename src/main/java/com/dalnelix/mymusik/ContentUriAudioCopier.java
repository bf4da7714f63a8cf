/*
 * Copies the content behind one URI into a shared_audio folder in the app's cache directory, which
 * the system may clear when space runs low. Returns the new file's absolute path, or "" on any
 * failure. The file name comes from the provider's display name, with a timestamped fallback. It
 * is reduced to a small safe character set and gets a numbered suffix when the name is taken.
 */
package com.dalnelix.mymusik;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ContentUriAudioCopier {
    private ContentUriAudioCopier() {
    }

    /**
     * A read or write error deletes the partial file before "" is returned, and so does an error
     * raised while closing either stream.
     */
    public static String copyToCacheDirectory(Context context, Uri uri) {
        if (context == null || uri == null) {
            return "";
        }

        File cacheDirectory = new File(context.getCacheDir(), "shared_audio");
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            return "";
        }

        String displayName = resolveDisplayName(context.getContentResolver(), uri);
        File targetFile = createUniqueTargetFile(cacheDirectory, sanitizeFileName(displayName));

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            try {
                FileOutputStream outputStream = new FileOutputStream(targetFile);
                try {
                    // The target file is already created here, so it is deleted when "" is
                    // returned.
                    if (inputStream == null) {
                        targetFile.delete();
                        return "";
                    }
                    byte[] buffer = new byte[65536];
                    int readCount = inputStream.read(buffer);
                    // Zero-length reads are skipped, and the loop ends only when read returns -1.
                    while (readCount >= 0) {
                        if (readCount > 0) {
                            outputStream.write(buffer, 0, readCount);
                        }
                        readCount = inputStream.read(buffer);
                    }
                    outputStream.flush();
                    return targetFile.getAbsolutePath();
                } finally {
                    outputStream.close();
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Exception ignored) {
            targetFile.delete();
            return "";
        }
    }

    /**
     * Queries all columns with a null projection and reads DISPLAY_NAME from the first row. A null
     * cursor, a missing column, an empty result, a null or empty name, or an exception all give
     * shared_audio_<millis>. The fallback is built up front so every exit can return it.
     */
    private static String resolveDisplayName(ContentResolver contentResolver, Uri uri) {
        String fallbackName = "shared_audio_" + System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return fallbackName;
            }

            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex < 0 || !cursor.moveToFirst()) {
                return fallbackName;
            }

            String displayName = cursor.getString(nameIndex);
            return displayName == null || displayName.isEmpty() ? fallbackName : displayName;
        } catch (Exception ignored) {
            return fallbackName;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each character outside ASCII letters, digits, '.', '_' and '-' becomes '_', so "My Song
     * (1).mp3" becomes "My_Song__1_.mp3" and "Été.mp3" becomes "_t_.mp3". Null or empty input gets
     * a timestamped name instead.
     */
    private static String sanitizeFileName(String value) {
        if (value == null || value.isEmpty()) {
            return "shared_audio_" + System.currentTimeMillis();
        }
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Any dot after the first character splits off the extension, so "song.mp3" becomes
     * "song_1.mp3" and "name." becomes "name_1.". A leading dot does not, so ".mp3" becomes
     * ".mp3_1". Counters run up to 9999, then a millisecond timestamp is used, and the returned
     * file is not created.
     */
    private static File createUniqueTargetFile(File root, String fileName) {
        File candidate = new File(root, fileName);
        if (!candidate.exists()) {
            return candidate;
        }

        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";

        int counter = 1;
        while (counter < 10000) {
            File numberedCandidate = new File(root, baseName + "_" + counter + extension);
            if (!numberedCandidate.exists()) {
                return numberedCandidate;
            }
            counter++;
        }

        return new File(root, baseName + "_" + System.currentTimeMillis() + extension);
    }
}
