/*
 * Tests ShareReceiverActivity on SEND and SEND_MULTIPLE intents whose streams come from a
 * documents provider over a temporary folder. Each share copies the audio into the shared_audio
 * cache folder, queues the copies' paths for QtSharedAudioStore, finishes the activity and brings
 * MainActivity up. The queue collects paths across shares, and one consume empties it.
 */
package com.dalnelix.mymusik;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverActivityTest {
    @Rule
    public TemporaryFolder sendingApp = new TemporaryFolder();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void serveTheSendingAppsFiles() throws Exception {
        TestDocumentsProvider.root = sendingApp.getRoot();
        // Registered before any share so the activity can open the stream URIs.
        Robolectric.setupContentProvider(TestDocumentsProvider.class, TestDocumentsProvider.AUTHORITY);
        TestDocumentsProvider.write("My Song (1).mp3", "first");
        TestDocumentsProvider.write("b.mp3", "second");
    }

    private ShareReceiverActivity share(Intent intent) {
        ShareReceiverActivity activity = Robolectric.buildActivity(ShareReceiverActivity.class, intent).create().get();
        // The activity must already be finishing right after create, whatever the intent.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Only these three flags are compared, so other flags on the intent are allowed.
        assertEquals(flags, started.getFlags() & flags);
        return activity;
    }

    @Test
    public void sharedAudioIsCopiedQueuedAndTakenOnce() throws Exception {
        share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg")
                .putExtra(Intent.EXTRA_STREAM, TestDocumentsProvider.document("My Song (1).mp3")));

        // missing.mp3 was never written, so it produces no path, while the other two are copied.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                TestDocumentsProvider.document("My Song (1).mp3"),
                TestDocumentsProvider.document("missing.mp3"),
                TestDocumentsProvider.document("b.mp3")));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        File cache = new File(application.getCacheDir(), "shared_audio");
        String[] paths = QtSharedAudioStore.consumeSharedAudioPaths(application);
        // The space and the parentheses each become '_', and the second copy of the same name gets
        // _1 before the extension. The paths follow share order.
        assertEquals(Arrays.asList(
                new File(cache, "My_Song__1_.mp3").getPath(),
                new File(cache, "My_Song__1__1.mp3").getPath(),
                new File(cache, "b.mp3").getPath()), Arrays.asList(paths));
        assertEquals("first", TestDocumentsProvider.read(paths[1]));
        assertEquals("second", TestDocumentsProvider.read(paths[2]));
        // A second consume finds the queue empty.
        assertEquals(0, QtSharedAudioStore.consumeSharedAudioPaths(application).length);
    }

    @Test
    public void anIntentWithoutAStreamQueuesNothingButStillBringsUpTheApp() {
        // A SEND without a stream extra, and a VIEW intent, queue nothing, yet share() still
        // checks that each one finishes and starts MainActivity.
        share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg"));
        share(new Intent(Intent.ACTION_VIEW, TestDocumentsProvider.document("b.mp3")));
        assertEquals(0, QtSharedAudioStore.consumeSharedAudioPaths(application).length);
    }
}
