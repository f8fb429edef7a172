/*
 * Shows one PNG file, whose path comes from the ARG_FILE argument, in a zoomable subsampling image
 * view under a plain toolbar. onCreateView reads the argument before it inflates the layout and
 * then loads the image.
 */
package com.jalvovia.metroman.settings2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.sitongbada.R;

import app.util.AssetUtils;
import app.util.FileUtils;

public class PngFragment extends BaseFragment {

    private String fileName;
    private SubsamplingScaleImageView imageView;

    /**
     * The path is kept in the arguments so it is available again if the fragment is recreated.
     */
    public static PngFragment newInstance(String file) {
        Bundle args = new Bundle();
        args.putString("ARG_FILE", file);
        PngFragment fragment = new PngFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void readArgs() {
        if (getArguments() == null) return;
        fileName = getArguments().getString("ARG_FILE");
    }

    private void loadImage() {
        // Nothing is loaded when the path does not exist, which leaves the view empty. Asset paths
        // go through ImageSource.asset and all others through ImageSource.uri, and the center-crop
        // minimum scale keeps the image from being zoomed out below filling the view.
        if (FileUtils.pathExists(fileName)) {
            imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
            imageView.setImage(AssetUtils.isAssetPath(fileName) ? ImageSource.asset(fileName) : ImageSource.uri(fileName));
        }
    }

    // LifeCycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        readArgs();

        View view = inflater.inflate(R.layout.fragment_png, container, false);
        imageView = view.findViewById(R.id.png_view);
        loadImage();

        setupToolbar(view);
        return view;
    }
}
