package com.jalvovia.metroman.settings;

import app.util.StringUtils;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * City data from the server: the list of cities as "code,version,size" lines, and each city
 * version as a zip whose entries sit under a folder named by the version.
 */
public class CityDownloader {

  /**
   * Server address of the city data, ending in a slash; runs and tests set it to their own server.
   */
  public static String baseUrl = "https://www.maker-site.example/transit/data/";

  /**
   * Shared by all downloads and stays null until initClient runs.
   */
  public static OkHttpClient httpClient;

  public interface ProgressListener {
    void onProgress(int percent);
  }

  public static void initClient() {
    // Makes the client once; later calls keep the existing one.
    if (httpClient == null) {
      httpClient = new OkHttpClient();
    }
  }

  /**
   * For example https://www.maker-site.example/transit/data/v201901/citylist.txt
   */
  public static String getCityListUrl() {
    return StringUtils.format("%s%s/citylist.txt", baseUrl, MapFiles.getDataVersion());
  }

  /**
   * For example https://www.maker-site.example/transit/data/v201901/sh/20190101.zip
   */
  public static String getCityUrl(String code, Integer version) {
    return StringUtils.format("%s%s/%s/%s.zip", baseUrl, MapFiles.getDataVersion(), code, version);
  }

  /**
   * Writes the response body to file; the listener hears each new whole percent when the length
   * is known.
   */
  public static void saveToFile(Response response, String file, ProgressListener listener) throws IOException {
    ResponseBody body = response.body();
    // contentLength is -1 when the length is unknown, and then no progress is reported.
    long total = body.contentLength();
    long done = 0;
    // Starts at -1 so the first chunk always reports, even at 0 percent.
    int percent = -1;
    byte[] buffer = new byte[8192];
    // try-with-resources closes both streams even when a read or write fails. A partial file stays
    // on disk.
    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        done += n;
        // Long arithmetic keeps done * 100 from overflowing int. For example, 3 MB of 12 MB gives
        // 3145728 * 100 / 12582912 = 25. The listener hears only changes.
        if (total > 0 && done * 100 / total != percent) {
          percent = (int) (done * 100 / total);
          listener.onProgress(percent);
        }
      }
    }
  }

  /**
   * Extracts every entry of zip under folder, keeping the entries' paths.
   */
  public static void unzip(String zip, String folder) throws IOException {
    byte[] buffer = new byte[8192];
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        File target = new File(folder, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
          continue;
        }
        // A file entry may come without entries for its folders, so parent folders are made for
        // every file.
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
          int n;
          // ZipInputStream returns -1 at the end of the current entry, not of the archive.
          while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
          }
        }
      }
    }
  }
}
