/*
 * Tests the two import paths of AndroidAudioImportHelper against a documents provider that serves
 * files from a temporary folder. A picked selection is copied into a new AudioSelection_ batch
 * folder under the target, and a granted tree is mirrored under the target with only its audio
 * files kept. Each test writes files into the provider, builds a picker result or a tree URI,
 * copies, and then reads the copies back by path.
 */
package com.dalnelix.mymusik;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioImportHelperTest {
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private String target;

    @Before
    public void serveDocuments() throws Exception {
        // The provider serves documents from this folder, so it must be set before the provider is
        // registered on the next line.
        TestDocumentsProvider.root = folders.newFolder("provider");
        Robolectric.setupContentProvider(TestDocumentsProvider.class, TestDocumentsProvider.AUTHORITY);
        // The library target sits beside the provider folder in the same temporary root and is not
        // created here, so the helper has to create it.
        target = new File(folders.getRoot(), "library").getPath();
    }

    @Test
    public void pickedAudioIsCopiedIntoANewBatchFolderWithCleanedUniqueNames() throws Exception {
        TestDocumentsProvider.write("one/a:b?.mp3", "A");
        TestDocumentsProvider.write("one/song.mp3", "B");
        TestDocumentsProvider.write("two/song.mp3", "C");
        ClipData clip = ClipData.newRawUri("", TestDocumentsProvider.document("one/song.mp3"));
        clip.addItem(new ClipData.Item(TestDocumentsProvider.document("two/song.mp3")));
        // The data URI and the two clip items name three documents, and the result lists the data
        // URI's copy first, then the clip items in order.
        Intent result = new Intent().setData(TestDocumentsProvider.document("one/a:b?.mp3"));
        result.setClipData(clip);

        String[] paths = AndroidAudioImportHelper.copyAudioSelectionToDirectory(context, result, target);

        assertEquals(3, paths.length);
        File batch = new File(paths[0]).getParentFile();
        assertEquals(new File(target), batch.getParentFile());
        assertTrue(batch.getName().matches("AudioSelection_\\d+"));
        // ':' and '?' are each replaced by '_'. The second song.mp3, which comes from another
        // folder, gets the suffix _1 instead of overwriting the first.
        assertArrayEquals(new String[] {"a_b_.mp3", "song.mp3", "song_1.mp3"},
                Arrays.stream(paths).map(path -> new File(path).getName()).toArray());
        assertEquals("A", TestDocumentsProvider.read(paths[0]));
        assertEquals("B", TestDocumentsProvider.read(paths[1]));
        assertEquals("C", TestDocumentsProvider.read(paths[2]));

        // A null picker result gives an empty array, not null.
        assertEquals(0, AndroidAudioImportHelper.copyAudioSelectionToDirectory(context, null, target).length);

        // The same document given as both data and the only clip item is copied once, so there is
        // one path.
        Intent single = new Intent().setData(TestDocumentsProvider.document("one/song.mp3"));
        single.setClipData(ClipData.newRawUri("", TestDocumentsProvider.document("one/song.mp3")));
        assertEquals(1, AndroidAudioImportHelper.copyAudioSelectionToDirectory(context, single, target).length);
    }

    @Test
    public void aGrantedTreeIsMirroredWithAudioFilesOnly() throws Exception {
        TestDocumentsProvider.write("Album/a.mp3", "A");
        TestDocumentsProvider.write("Album/b.mp3", "B");
        // This file is not audio, so it must be left out of the mirror.
        TestDocumentsProvider.write("Album/notes.txt", "text");
        TestDocumentsProvider.write("Album/Disc 2/c.mp3", "C");

        String[] roots = AndroidAudioImportHelper.copyAudioTreeToDirectory(context,
                DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, "Album"), target);

        File album = new File(target, "Album");
        assertArrayEquals(new String[] {album.getPath()}, roots);
        assertEquals("A", TestDocumentsProvider.read(new File(album, "a.mp3").getPath()));
        assertEquals("B", TestDocumentsProvider.read(new File(album, "b.mp3").getPath()));
        assertEquals("C", TestDocumentsProvider.read(new File(album, "Disc 2/c.mp3").getPath()));
        assertFalse(new File(album, "notes.txt").exists());
        // The three entries are a.mp3, b.mp3 and the Disc 2 folder, with notes.txt absent.
        assertEquals(3, album.list().length);

        // A document id that ends in .. still reaches the album's files, but the copy root gets a
        // generated AudioFolder_ name with digits instead of a name taken from the id.
        String[] dots = AndroidAudioImportHelper.copyAudioTreeToDirectory(context,
                DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, "Album/Disc 2/.."), target);
        assertTrue(new File(dots[0]).getName().matches("AudioFolder_\\d+"));
        assertEquals("A", TestDocumentsProvider.read(new File(dots[0], "a.mp3").getPath()));
    }
}
