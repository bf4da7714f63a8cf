/*
 * Tests ZipArchiveExtractorBridge.extractToDirectory, which is expected to return "" on success
 * and an error message otherwise. The zip helper builds each archive in a TemporaryFolder, so the
 * archives and extracted folders are removed after every test. One test checks nested entries and
 * their bytes. The other checks that paths escaping the destination are refused and that a missing
 * zip reports its path.
 */
package com.dalnelix.mymusik;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ZipArchiveExtractorBridgeTest {
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    /** Writes a zip of the given entries: a name ending in "/" is a folder, else a file holding its own name. */
    private String zip(String... entryNames) throws Exception {
        // Each call gets a new empty file with a unique name, so one test can build several
        // archives.
        File zip = folders.newFile();
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : entryNames) {
                output.putNextEntry(new ZipEntry(name));
                // A folder entry carries no data, and each file holds its own name, so a content
                // check shows that each file got its own bytes.
                if (!name.endsWith("/")) {
                    output.write(name.getBytes(StandardCharsets.UTF_8));
                }
                output.closeEntry();
            }
        }
        return zip.getPath();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void entriesAreExtractedWithTheirContents() throws Exception {
        // "out" does not exist yet, so extraction must create it as well as the nested
        // "album/disc".
        File destination = new File(folders.getRoot(), "out");
        assertEquals("", ZipArchiveExtractorBridge.extractToDirectory(
                zip("album/", "album/disc/track.mp3", "cover.jpg"), destination.getPath()));
        assertEquals("album/disc/track.mp3", read(new File(destination, "album/disc/track.mp3")));
        assertEquals("cover.jpg", read(new File(destination, "cover.jpg")));
    }

    @Test
    public void entriesLeavingTheDestinationAreRefusedAndAMissingZipGivesItsError() throws Exception {
        File destination = new File(folders.getRoot(), "out");
        // "../evil.txt" would resolve to the temporary root, a sibling of "out", so the test
        // checks both the message and that no such file appeared.
        assertEquals("Zip contains unsafe paths.",
                ZipArchiveExtractorBridge.extractToDirectory(zip("../evil.txt"), destination.getPath()));
        assertFalse(new File(folders.getRoot(), "evil.txt").exists());

        String message = ZipArchiveExtractorBridge.extractToDirectory(
                new File(folders.getRoot(), "missing.zip").getPath(), destination.getPath());
        // Passing the message as the assertion text shows what was actually returned if the prefix
        // check fails.
        assertTrue(message, message.startsWith(new File(folders.getRoot(), "missing.zip").getPath()));
    }
}
