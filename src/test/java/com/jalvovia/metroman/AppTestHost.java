package com.jalvovia.metroman;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.sitongbada.R;
import android.preference.PreferenceManager;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.permission.bridge.BridgeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for screen tests: binds AndPermission's bridge service as Android would, starts
 * MainActivity (optionally as a device that already holds the chosen city) and runs the main
 * looper. All app behaviour stays the app's own.
 */
public class AppTestHost {
  public static MainActivity start(boolean citySaved) {
    return start(MainActivity.class, citySaved);
  }

  /** host: MainActivity or a test's subclass of it, such as Restarting. */
  public static <T extends MainActivity> T start(Class<T> host, boolean citySaved) {
    Application app = RuntimeEnvironment.getApplication();
    // Tests share one class loader: start as a new process would, with the static flag unset.
    AppSettings.chinaBuild = false;
    // In Robolectric, bindService connects only to a binder registered here. This binder comes
    // from a really created BridgeService.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BridgeService.class),
        Robolectric.buildService(BridgeService.class).create().get().onBind(new Intent()));
    if (citySaved) {
      // commit, not apply, so the city is stored before the activity reads it during setup.
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_CITY_201804", "sh").commit();
    }
    T activity = Robolectric.buildActivity(host).setup().get();
    // Runs tasks posted during setup, such as fragment transactions, before the test looks at the
    // screen.
    idle();
    return activity;
  }

  /**
   * MainActivity for tests that reach TripState.restartApp, which calls startActivity and then
   * System.exit: the restart intent is recorded as usual, then Restarted is thrown, so the exit is
   * never reached.
   */
  public static class Restarting extends MainActivity {
    @Override
    public void startActivity(Intent intent) {
      super.startActivity(intent);
      // Callers catch Restarted. The recorded intent stays readable from the shadow application.
      throw new Restarted();
    }
  }

  public static class Restarted extends RuntimeException {
  }

  /** A user's tap in the middle of the laid-out row at position. */
  public static void tapRow(RecyclerView list, int position) {
    // The row must be laid out: findViewByPosition gives null for an off-screen position, and the
    // next line then throws.
    View row = list.getLayoutManager().findViewByPosition(position);
    // Left and top are in the list's coordinates. A row 480 wide with top 100 and bottom 200 is
    // tapped at (240, 150).
    float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // Same down time, and UP only 50 ms later, well under the long-press timeout, so it counts as
    // a tap.
    list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The screen on top of the container. */
  public static Fragment top(MainActivity activity) {
    // Commits pending fragment transactions before the container is read.
    idle();
    return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
  }

  /** Each row of a list as its adapter binds it: the row's non-empty texts joined by spaces. */
  public static List<String> rows(RecyclerView list) {
    RecyclerView.Adapter adapter = list.getAdapter();
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      // trim drops the space that texts puts before the first text.
      rows.add(texts(bound(list, i).itemView).trim());
    }
    return rows;
  }

  /** The row at position as the adapter binds it. */
  public static RecyclerView.ViewHolder bound(RecyclerView list, int position) {
    RecyclerView.Adapter adapter = list.getAdapter();
    // A fresh holder, not the on-screen row, so any position works, laid out or not.
    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
    adapter.bindViewHolder(holder, position);
    return holder;
  }

  public static String texts(View view) {
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      // Visibility is not checked. Texts "08", "" and "05" give " 08 05", which rows trims to "08
      // 05".
      return text.length() == 0 ? "" : " " + text;
    }
    StringBuilder out = new StringBuilder();
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      out.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out.toString();
  }
}
