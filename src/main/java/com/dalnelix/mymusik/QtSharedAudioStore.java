/*
 * Queues file paths as newline-separated text in one private SharedPreferences entry so they can
 * be collected later. appendSharedAudioPaths adds to whatever is already stored.
 * consumeSharedAudioPaths returns every queued path and clears the entry, so each batch is
 * delivered once.
 */
package com.dalnelix.mymusik;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class QtSharedAudioStore {
  private static final String preferencesName = "mymusik_shared_audio_store";
  private static final String sharedAudioPathsKey = "shared_audio_paths";

  private QtSharedAudioStore() {
  }

  public static void appendSharedAudioPaths(Context context, ArrayList<String> sourcePaths) {
    if (context == null || sourcePaths == null || sourcePaths.isEmpty()) {
      return;
    }

    SharedPreferences preferences =
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

    String existingValue = preferences.getString(sharedAudioPathsKey, "");
    StringBuilder builder = new StringBuilder();

    // Trimming drops the trailing newline left by the previous append before one separator is
    // re-added, so stored "a\n" plus ["b"] becomes "a\nb\n".
    if (existingValue != null && !existingValue.trim().isEmpty()) {
      builder.append(existingValue.trim()).append("\n");
    }

    for (int index = 0; index < sourcePaths.size(); ++index) {
      String sourcePath = sourcePaths.get(index);
      // Null and empty entries are skipped so they never add blank lines, but the stored value is
      // still rewritten even if every entry was skipped.
      if (sourcePath == null || sourcePath.isEmpty()) {
        continue;
      }

      builder.append(sourcePath).append("\n");
    }

    preferences.edit().putString(sharedAudioPathsKey, builder.toString()).apply();
  }

  public static String[] consumeSharedAudioPaths(Context context) {
    if (context == null) {
      return new String[0];
    }

    SharedPreferences preferences =
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

    String storedValue = preferences.getString(sharedAudioPathsKey, "");

    // The key is removed before parsing, so a second call returns an empty array; the value
    // already read here is unaffected by the asynchronous apply.
    preferences.edit().remove(sharedAudioPathsKey).apply();

    if (storedValue == null || storedValue.trim().isEmpty()) {
      return new String[0];
    }

    String[] rawItems = storedValue.split("\n");
    ArrayList<String> result = new ArrayList<>();

    for (int index = 0; index < rawItems.length; ++index) {
      String item = rawItems[index];
      // Each item is trimmed and blank items are dropped, so "a\n\nb\n" yields ["a", "b"].
      String normalizedItem = item == null ? "" : item.trim();

      if (normalizedItem.isEmpty()) {
        continue;
      }

      result.add(normalizedItem);
    }

    return result.toArray(new String[0]);
  }
}
