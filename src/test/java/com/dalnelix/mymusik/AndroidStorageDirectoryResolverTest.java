/*
 * Checks that resolveUsbVisibleAppRoot returns an empty string when it has no context or no added
 * mounted volume. Otherwise it must create and return the MyMusik folder under that volume's
 * Android/media/package folder.
 */
package com.dalnelix.mymusik;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AndroidStorageDirectoryResolverTest {
    @Test
    public void theAppFolderIsMadeUnderTheVolumesAndroidMediaFolder() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", AndroidStorageDirectoryResolver.resolveUsbVisibleAppRoot(null));
        // With no volume added yet, the result is also empty.
        assertEquals("", AndroidStorageDirectoryResolver.resolveUsbVisibleAppRoot(context));

        File volume = ShadowEnvironment.addExternalDir("usb");
        ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        String appRoot = AndroidStorageDirectoryResolver.resolveUsbVisibleAppRoot(context);

        // Expects the package folder with MyMusik below it; the check after it shows that the
        // resolver creates the folder rather than only naming it.
        File expected = new File(volume, "Android/media/com.dalnelix.mymusik/MyMusik");
        assertEquals(expected.getAbsolutePath(), appRoot);
        assertTrue(expected.isDirectory());
    }
}
