/*
 * Requests storage, coarse and fine location, and phone-state permissions at runtime for a given
 * Activity through the AndPermission library, attaching granted and denied callbacks.
 */
package com.jalvovia.metroman.settings;

import android.Manifest;
import android.app.Activity;

import com.yanzhenjie.permission.AndPermission;

public class PermissionHelper {

  private static String[] requiredPermissions = new String[] {
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.READ_PHONE_STATE};

  static {
    String[] optionalPermissions = new String[] {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_PHONE_STATE
    };
  }

  public static void requestPermissions(Activity a) {
    AndPermission.with(a)
        .runtime()
        .permission(requiredPermissions)
        .onGranted(permissions -> {
        })
        .onDenied(permissions -> {
        }).start();
  }
}
