package com.dalnelix.mymusik;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the URIs of a SEND (one stream) or SEND_MULTIPLE (a list of streams) intent. Any other
 * intent, or one without a stream, gives an empty list.
 */
public final class SharedAudioIntentReader {
  private SharedAudioIntentReader() {
  }

  public static List<Uri> readSharedAudioUris(Intent intent) {
    List<Uri> uris = new ArrayList<>();
    if (intent == null) {
      return uris;
    }

    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri != null) {
        uris.add(uri);
      }
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (streams != null) {
        uris.addAll(streams);
      }
    }
    return uris;
  }
}
