/*
 * Each method writes one fixed page tag through LogUtils.info; nothing else is recorded or sent.
 */
package com.jalvovia.metroman.settings;

import android.app.Activity;

import app.util.LogUtils;

/**
 * Page views, written to the log.
 */
public class Analytics {

  public static void logSearchPage() {
    LogUtils.info("SearchPage");
  }

  public static void logResultPage(Activity activity) {
    LogUtils.info("ResultPage");
  }

  public static void logRoutePage() {
    LogUtils.info("RoutePage");
  }
}
