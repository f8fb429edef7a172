package com.jalvovia.metroman;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Test host fix: Robolectric's asset listing returns the files of sub-folders with their paths
 * ("20190101/config.csv") where Android lists the sub-folder ("20190101"). This keeps the direct
 * entries only, as on a device. Registered for every test in robolectric.properties.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowAssetList extends ShadowArscAssetManager14 {
  @Implementation
  protected static String[] nativeList(long ptr, String path) throws IOException {
    String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
    // A null listing is passed on unchanged.
    if (entries == null) {
      return null;
    }
    // Keeps the first-seen order. Several files in one sub-folder become one entry:
    // "20190101/config.csv", "20190101/uno.csv", "a.txt" give "20190101", "a.txt".
    Set<String> direct = new LinkedHashSet<>();
    for (String entry : entries) {
      // Cuts at the first slash, so a deeper path still gives its top folder.
      direct.add(entry.contains("/") ? entry.substring(0, entry.indexOf('/')) : entry);
    }
    return direct.toArray(new String[0]);
  }
}
