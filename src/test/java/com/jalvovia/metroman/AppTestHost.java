package com.jalvovia.metroman;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.sitongbada.R;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.yanzhenjie.permission.bridge.BridgeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for screen tests: binds AndPermission's bridge service as Android would, starts
 * MainActivity (optionally as a device that already holds the chosen city) and runs the main
 * looper. All app behaviour stays the app's own.
 */
public class AppTestHost {
  public static MainActivity start(boolean citySaved) {
    Application app = RuntimeEnvironment.getApplication();
    // Tests share one class loader: start as a new process would, with the static flag unset.
    AppSettings.chinaBuild = false;
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BridgeService.class),
        Robolectric.buildService(BridgeService.class).create().get().onBind(new Intent()));
    if (citySaved) {
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_CITY_201804", "sh").commit();
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return activity;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The screen on top of the container. */
  public static Fragment top(MainActivity activity) {
    idle();
    return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
  }
}
