/*
 * Lists cities from JSON fetched over HTTP and kept in a static field shared by every instance,
 * and acts on a tap according to the purpose argument. For purposes 0 and 1 a chosen city becomes
 * the app's city and the app restarts; for 2 and 3 its route map image opens in PngFragment. A
 * downloadable or outdated city is fetched as a zip into a cache folder named after the current
 * time and unpacked into the city's folder, with progress shown as a percentage. Network results
 * arrive on OkHttp's callback thread, and list rebuilds and city choice move to the UI thread
 * through runOnUiThread.
 */
package com.jalvovia.metroman.settings2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.model.CityItem;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.CityDownloader;
import com.jalvovia.metroman.settings.MapFiles;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.timetable.CityAdapter;
import com.jalvovia.metroman.timetable.RecyclerItemClickListener;
import com.jalvovia.sitongbada.R;

import app.timetable.TimetableRepository;
import app.util.AndroidUtils;
import app.util.DateUtils;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.StringUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Date;

public class CityFragment extends BaseFragment implements View.OnClickListener, RecyclerItemClickListener.OnItemClickListener {

    /**
     * Raw city list JSON, kept for the life of the process. Once it is non-empty, fetchCityList
     * skips the network and each new instance builds its list straight from it.
     */
    private static String cityListJson;

    // 0, 1: select the city; 2, 3: show the route map
    private Integer purpose;

    private RecyclerView cityList;
    private CityAdapter cityAdapter;

    /**
     * The purpose goes into the arguments so it survives fragment recreation and is read back by
     * readPurpose in onCreateView.
     */
    public static CityFragment newInstance(int purpose) {
        Bundle args = new Bundle();
        args.putInt("PARAM_PURPOSE", purpose);
        CityFragment fragment = new CityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For 0 and 1 the search is reset, and the new city is set and saved before
     * TripState.restartApp, so the restart begins with that city.
     */
    private void selectCity(CityItem city) {
        if (purpose == 0 || purpose == 1) {
            AppSettings.resetSearch();
            AppSettings.city = city.code;
            AppSettings.saveGeneral(true);
            TripState.restartApp(activity);
        } else if (purpose == 2 || purpose == 3) {
            // For 2 and 3 the map file depends on both the city code and the app language, and
            // this screen is replaced rather than pushed over.
            String pngFile = MapFiles.getRouteMapForLanguage(city.code, AppSettings.language);
            replaceFragment(PngFragment.newInstance(pngFile));
        }
    }

    /**
     * Starts from the localized retry text and appends the exception's message on a new line only
     * when it has one. The message-less Exception thrown for a failed HTTP status therefore yields
     * the retry text alone.
     */
    private void showError(Exception e) {
        String error = TimetableRepository.getLocalizedName("MsgTryAgain");
        if (e != null && !StringUtils.isEmpty(e.getMessage())) {
            error = StringUtils.format("%s\n%s", error, e.getMessage());
        }
        showMessage(error);
    }

    /**
     * The message is shown first and reused as the prefix of every progress update.
     */
    private void downloadCity(final String message, final CityItem city) {
        showProgress(message);

        Request.Builder builder = new Request.Builder();
        builder.url(CityDownloader.getCityUrl(city.code, city.version));
        Request request = builder.build();
        CityDownloader.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-successful status becomes a message-less exception, so it falls to the
                    // catch below and shows the plain retry text.
                    if (!response.isSuccessful())
                        throw new Exception();
                    String downloadDir = FileUtils.joinPath(FileUtils.getCacheDirPath(), DateUtils.formatFullTime(new Date()));
                    FileUtils.createDirectories(downloadDir);
                    String downloadFile = FileUtils.joinPath(downloadDir, city.version + ".zip");
                    // Each progress value is shown after the message: a message of Downloading and
                    // a progress of 40 gives "Downloading  40%".
                    CityDownloader.saveToFile(response, downloadFile,
                            progress -> updateProgress(StringUtils.format("%s  %s", message, progress + "%")));
                    String cityDirPath = MapFiles.getCityDir(city.code);
                    String cityVerPath = FileUtils.joinPath(cityDirPath, String.valueOf(city.version));
                    // The version's folder is deleted and recreated before the zip is unpacked
                    // into the city folder, so leftovers from an earlier attempt at the same
                    // version are cleared first.
                    FileUtils.deleteIfExists(cityVerPath);
                    FileUtils.createDirectories(cityVerPath);
                    CityDownloader.unzip(downloadFile, cityDirPath);

                    hideProgress();
                    // On the UI thread: if the downloaded city is already the app's city it is
                    // selected at once, which for purposes 0 and 1 restarts the app. Otherwise the
                    // list is rebuilt from the cached JSON and success is shown.
                    activity.runOnUiThread(() -> {
                        if (StringUtils.equalsText(AppSettings.city, city.code)) {
                            selectCity(city);
                        } else {
                            showCityList();
                            showSuccess();
                        }
                    });
                } catch (Exception e) {
                    hideProgress();
                    showError(e);
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                hideProgress();
                showError(e);
            }
        });
    }

    private void fetchCityList() {
        if (!StringUtils.isEmpty(cityListJson))
            return;

        // Reached only when no earlier instance has cached the list.
        showProgress(TimetableRepository.getLocalizedName("MsgChecking"));

        Request.Builder builder = new Request.Builder();
        builder.url(CityDownloader.getCityListUrl());
        Request request = builder.build();
        CityDownloader.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Progress is hidden before the response is checked, so it closes on success and
                // on every error path alike.
                hideProgress();
                try {
                    if (!response.isSuccessful())
                        throw new Exception();
                    if (response.body() == null)
                        throw new Exception();

                    // The body is read on the callback thread, and only the list rebuild moves to
                    // the UI thread.
                    cityListJson = response.body().string();
                    activity.runOnUiThread(() -> {
                        showCityList();
                        showSuccess();
                    });
                } catch (Exception e) {
                    showError(e);
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                hideProgress();
                showError(e);
            }
        });
    }

    private void readPurpose() {
        if (getArguments() == null) return;
        purpose = getArguments().getInt("PARAM_PURPOSE");
    }

    private void setupRecycler() {
        cityList.setLayoutManager(new LinearLayoutManager(activity));
        cityList.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
    }

    /**
     * Builds a new adapter from the cached JSON on each call. onCreateView calls it before any
     * fetch, so a list cached by an earlier instance appears at once.
     */
    private void showCityList() {
        cityAdapter = new CityAdapter(cityListJson);
        cityList.setAdapter(cityAdapter);
    }

    private void showSuccess() {
        showMessage(TimetableRepository.getLocalizedName("MsgSuccess"));
    }

    // RecyclerItemClickListener.OnItemClickListener

    @Override
    public void onItemClick(View view, int position) {
        // A null city from the adapter, such as for a position it cannot map, is ignored.
        CityItem city = cityAdapter.getCity(position);
        if (city == null)
            return;
        // The checks run in this order, so the first state that matches decides the action:
        // unavailable shows an info message, current selects the city, downloadable downloads it,
        // and outdated asks whether to open it as is or update it.
        if (city.isUnavailable()) {
            showError(new Exception(TimetableRepository.getLocalizedName("MsgNetworkInfo")));
        } else if (city.isCurrent()) {
            selectCity(city);
        } else if (city.isDownloadable()) {
            downloadCity(TimetableRepository.getLocalizedName("MsgDownloading"), city);
        } else if (city.isOutdated()) {
            String title = StringUtils.format("%s or %s", TimetableRepository.getLocalizedName("Open"), TimetableRepository.getLocalizedName("Update"));
            DialogInterface.OnClickListener update = (dialogInterface, i) -> downloadCity(TimetableRepository.getLocalizedName("MsgUpdating"), city);
            DialogInterface.OnClickListener open = (dialogInterface, i) -> selectCity(city);
            DialogUtils.showDialog(activity, title, null, TimetableRepository.getLocalizedName("Update"), TimetableRepository.getLocalizedName("Open"), update, open);
        }
    }

    // View.OnClickListener

    @Override
    public void onClick(View view) {
        // The toolbar's right button, labeled Changelog, opens a Chinese or an English page
        // depending on the app language.
        if (view.getId() == R.id.toolbar_button) {
            if (AppSettings.isChineseLanguage()) {
                AndroidUtils.openUrl(activity, "https://maker-site.example/md/changelog_cn.html");
            } else {
                AndroidUtils.openUrl(activity, "https://maker-site.example/md/changelog_en.html");
            }
        }
    }

    // LifeCycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        readPurpose();

        View view = inflater.inflate(R.layout.fragment_city, container, false);
        cityList = view.findViewById(R.id.city_recycler_view);

        setupToolbar(view, true, TimetableRepository.getLocalizedName("SettingCity"), TimetableRepository.getLocalizedName("Changelog"),this);
        setupRecycler();
        showCityList();

        // The shared HTTP client is initialized here, before the fetch below and any later
        // download can use it.
        CityDownloader.initClient();

        // Only purposes 0 and 2 go to the network for the list; 1 and 3 show only what is already
        // cached.
        if (purpose == 0 || purpose == 2) {
            fetchCityList();
        }

        return view;
    }
}
