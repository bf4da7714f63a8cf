/*
 * Extracts every entry of a zip file into a destination directory, creating it and any
 * subdirectories as needed. The outcome is reported as a string: empty on success, otherwise a
 * short message or the IOException's message. Each entry path is resolved canonically and must
 * land in or under the destination. Extraction stops at the first entry that fails a check,
 * leaving files already written in place.
 */
package com.dalnelix.mymusik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipArchiveExtractorBridge {
  private ZipArchiveExtractorBridge() {
  }

  public static String extractToDirectory(String zipFilePath, String destinationDirectoryPath) {
    File destinationDirectory = new File(destinationDirectoryPath);

    if (!destinationDirectory.exists()) {
      if (!destinationDirectory.mkdirs()) {
        return "Cannot create destination directory.";
      }
    }

    // One 64 KiB buffer is reused for every entry.
    byte[] buffer = new byte[64 * 1024];

    try {
      File destinationDirectoryCanonical = destinationDirectory.getCanonicalFile();
      // The trailing separator makes the prefix test exact: for /data/out the prefix /data/out/
      // rejects a sibling such as /data/outside.
      String destinationDirectoryPrefix = destinationDirectoryCanonical.getPath() + File.separator;

      try (FileInputStream fileInputStream = new FileInputStream(zipFilePath);
           ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
        ZipEntry zipEntry = zipInputStream.getNextEntry();

        while (zipEntry != null) {
          String zipEntryName = zipEntry.getName();

          if (zipEntryName == null || zipEntryName.isEmpty()) {
            return "Cannot read zip entry info.";
          }

          // Canonical resolution collapses ".." segments, so an entry "../x" under /data/out
          // becomes /data/x and matches neither test below.
          File outputFile = new File(destinationDirectoryCanonical, zipEntryName).getCanonicalFile();
          String outputPath = outputFile.getPath();
          // Reject entries that resolve outside the destination directory.
          boolean entryIsSafe =
              outputPath.equals(destinationDirectoryCanonical.getPath())
                  || outputPath.startsWith(destinationDirectoryPrefix);

          if (!entryIsSafe) {
            return "Zip contains unsafe paths.";
          }

          // Directory entries only create the directory; no data is read for them.
          if (zipEntry.isDirectory()) {
            if (!outputFile.exists() && !outputFile.mkdirs()) {
              return "Cannot create directory from zip entry.";
            }

            zipInputStream.closeEntry();
            zipEntry = zipInputStream.getNextEntry();
            continue;
          }

          File parentDirectory = outputFile.getParentFile();
          if (parentDirectory != null
              && !parentDirectory.exists()
              && !parentDirectory.mkdirs()) {
            return "Cannot create destination subdirectory.";
          }

          // An existing file at this path is overwritten. read returns -1 at the end of the
          // current entry, ending the copy.
          try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
            int bytesRead = zipInputStream.read(buffer);

            while (bytesRead > 0) {
              fileOutputStream.write(buffer, 0, bytesRead);
              bytesRead = zipInputStream.read(buffer);
            }
          }

          zipInputStream.closeEntry();
          zipEntry = zipInputStream.getNextEntry();
        }
      }
    } catch (IOException exception) {
      String message = exception.getMessage();

      // A generic message replaces a missing one so the caller never receives an empty string for
      // a failure.
      if (message == null || message.isEmpty()) {
        return "Android zip extraction IO error.";
      }

      return message;
    }

    // An empty string is the only success signal.
    return "";
  }
}
