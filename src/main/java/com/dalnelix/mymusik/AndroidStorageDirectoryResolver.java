/*
 * Finds a writable per-app folder under the Android/media area of a storage volume and returns the
 * path of a MyMusik folder inside it, creating folders as needed. The media directories the
 * context reports are tried in order. Each is rewritten to <volume>/Android/media/<package name>,
 * and the first that exists or can be made and is writable wins. "" means no directory qualified
 * or MyMusik could not be created.
 */
package com.dalnelix.mymusik;

import android.content.Context;

import java.io.File;

public final class AndroidStorageDirectoryResolver {
    private static final String androidMediaMarker = "/Android/media/";

    private AndroidStorageDirectoryResolver() {
    }

    public static String resolveUsbVisibleAppRoot(Context context) {
        if (context == null) {
            return "";
        }
        File[] mediaDirs = context.getExternalMediaDirs();
        File packageRoot = resolveAndroidMediaPackageRoot(mediaDirs, context.getPackageName());
        if (packageRoot == null) {
            return "";
        }
        File appRoot = new File(packageRoot, "MyMusik");
        if (!ensureDirectory(appRoot)) {
            return "";
        }
        return appRoot.getAbsolutePath();
    }


    private static File resolveAndroidMediaPackageRoot(File[] mediaDirs, String packageName) {
        if (mediaDirs == null || packageName == null || packageName.isEmpty()) {
            return null;
        }

        for (File mediaDir : mediaDirs) {
            File candidate = normalizeToAndroidMediaPackageRoot(mediaDir, packageName);
            if (!ensureDirectory(candidate)) {
                continue;
            }
            if (candidate.canWrite()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Keeps the path up to and including the marker and appends the package name, so
     * "/v/Android/media/x/y" with package "p" becomes "/v/Android/media/p". A null entry or a path
     * without the marker gives null.
     */
    private static File normalizeToAndroidMediaPackageRoot(File mediaDir, String packageName) {
        if (mediaDir == null) {
            return null;
        }
        String absolutePath = mediaDir.getAbsolutePath();
        if (absolutePath == null || absolutePath.isEmpty()) {
            return null;
        }
        String normalized = absolutePath.replace('\\', '/');
        int markerIndex = normalized.indexOf(androidMediaMarker);
        if (markerIndex < 0) {
            return null;
        }
        String prefix = normalized.substring(0, markerIndex + androidMediaMarker.length());
        return new File(prefix + packageName);
    }

    /**
     * Null gives false, and an existing path counts only if it is a directory.
     */
    private static boolean ensureDirectory(File directory) {
        if (directory == null) {
            return false;
        }
        if (directory.exists()) {
            return directory.isDirectory();
        }
        return directory.mkdirs();
    }
}
