/*
 * Handles an incoming share intent without showing any screen of its own. It passes each shared
 * URI to ContentUriAudioCopier.copyToCacheDirectory, queues the returned paths in
 * QtSharedAudioStore, then brings the app's launcher activity forward and finishes.
 */
package com.dalnelix.mymusik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class ShareReceiverActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    List<Uri> sharedUris = SharedAudioIntentReader.readSharedAudioUris(getIntent());

    ArrayList<String> sourcePaths = new ArrayList<>();

    for (int index = 0; index < sharedUris.size(); ++index) {
      String sourcePath = ContentUriAudioCopier.copyToCacheDirectory(
          getApplicationContext(),
          sharedUris.get(index));

      // A URI that yields no path is skipped without affecting the others, and an all-empty result
      // leaves the store untouched.
      if (sourcePath != null && !sourcePath.isEmpty()) {
        sourcePaths.add(sourcePath);
      }
    }

    if (!sourcePaths.isEmpty()) {
      QtSharedAudioStore.appendSharedAudioPaths(getApplicationContext(), sourcePaths);
    }

    Intent launchIntent =
        getPackageManager().getLaunchIntentForPackage(getPackageName());

    if (launchIntent != null) {
      // NEW_TASK is set on the launch intent. CLEAR_TOP with SINGLE_TOP reuses a running launcher
      // activity, removing anything above it, instead of stacking a new instance.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(launchIntent);
    }

    // This runs whether or not a launch intent was found, so this activity never remains open.
    finish();
  }
}
