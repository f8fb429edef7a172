/*
 * Zoomable map image that draws marker pins over the image, converting image source coordinates to
 * view coordinates at each draw. It shows one kind of overlay at a time, because setMarkers,
 * addStops and setRoute each clear every marker before storing their own and then redraw. A center
 * requested with focusOn before the image is ready is kept and applied from onReady.
 */
package com.jalvovia.metroman.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.sitongbada.R;

import app.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class MetroView extends SubsamplingScaleImageView {

    private Bitmap departurePin, arrivalPin, stopPin, transferPin;
    private Paint paint;

    private PointF startPoint;
    private PointF endPoint;
    private PointF viaPoint;
    private PointF pendingCenter;
    private List<PointF> stops;
    private List<PointF> routePoints;
    private List<PointF> transferPoints;

    public MetroView(Context context) {
        this(context, null);
    }

    public MetroView(Context context, AttributeSet attr) {
        super(context, attr);
        stops = new ArrayList<>();
        routePoints = new ArrayList<>();
        transferPoints = new ArrayList<>();
        int departureResId, arrivalResId;
        // Departure and arrival pins use separate images for Chinese or Taiwanese, for Japanese,
        // and for all other settings; stop and transfer pins are shared.
        if (AppSettings.isChineseLanguage() || AppSettings.isTaiwanese()) {
            departureResId = R.drawable.pin_dep_cn;
            arrivalResId = R.drawable.pin_arr_cn;
        } else if (AppSettings.isJapanese()) {
            departureResId = R.drawable.pin_dep_ja;
            arrivalResId = R.drawable.pin_arr_ja;
        } else {
            departureResId = R.drawable.pin_dep_en;
            arrivalResId = R.drawable.pin_arr_en;
        }
        departurePin = AndroidUtils.loadScaledBitmap(getResources(), departureResId);
        arrivalPin = AndroidUtils.loadScaledBitmap(getResources(), arrivalResId);
        stopPin = AndroidUtils.loadScaledBitmap(getResources(), R.drawable.pin_stop);
        transferPin = AndroidUtils.loadScaledBitmap(getResources(), R.drawable.pin_transfer);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private void drawPin(Canvas canvas, PointF sourcePoint, Bitmap pinBitmap) {
        // The conversion may give null while the view cannot map coordinates yet, and the pin is
        // then skipped.
        PointF viewPoint = sourceToViewCoord(sourcePoint);
        if (viewPoint == null)
            return;
        PointF topLeft = AndroidUtils.offsetForBitmap(viewPoint, pinBitmap);
        canvas.drawBitmap(pinBitmap, topLeft.x, topLeft.y, paint);
    }

    /**
     * This also drops a pending focus center. A focusOn call made before the image is ready is
     * lost if a marker setter runs before onReady.
     */
    private void clearMarkers() {
        startPoint = null;
        endPoint = null;
        viaPoint = null;
        pendingCenter = null;
        stops.clear();
        routePoints.clear();
        transferPoints.clear();
    }

    public void clearRoute() {
        clearMarkers();
        invalidate();
    }

    /**
     * The point is stored first so onReady can replay it. Once the view is ready, the point is
     * animated to the center at scale 1 over 1000 ms without interruption, and the pending value
     * is cleared. A null point only clears the pending value.
     */
    public void focusOn(PointF point) {
        this.pendingCenter = point;
        if (!this.isReady() || pendingCenter == null)
            return;
        animateScaleAndCenter(1f, pendingCenter)
                .withDuration(1000)
                .withEasing(SubsamplingScaleImageView.EASE_OUT_QUAD)
                .withInterruptible(false)
                .start();
        pendingCenter = null;
    }

    public void setMarkers(PointF start, PointF end, PointF via) {
        clearMarkers();
        this.startPoint = start;
        this.endPoint = end;
        this.viaPoint = via;
        invalidate();
    }

    public void addStops(List<PointF> points) {
        clearMarkers();
        this.stops.addAll(points);
        invalidate();
    }

    public void setRoute(List<PointF> points, List<PointF> transfers) {
        clearMarkers();
        this.routePoints.addAll(points);
        this.transferPoints.addAll(transfers);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady())
            return;

        if (!stops.isEmpty())
            for (PointF stop : stops)
                drawPin(canvas, stop, stopPin);

        if (startPoint != null)
            drawPin(canvas, startPoint, departurePin);
        if (endPoint != null)
            drawPin(canvas, endPoint, arrivalPin);
        if (viaPoint != null)
            drawPin(canvas, viaPoint, stopPin);

        if (routePoints.isEmpty())
            return;

        // The first route point gets the departure pin and the last the arrival pin, even if
        // either is also a transfer. Points in between get the transfer pin when transferPoints
        // holds an equal point, and the stop pin otherwise. A single-point route shows only a
        // departure pin.
        for (int i = 0; i < routePoints.size(); i++) {
            PointF stop = routePoints.get(i);
            Bitmap icon = stopPin;
            if (i == 0)
                icon = departurePin;
            else if (i == routePoints.size() - 1)
                icon = arrivalPin;
            else if (transferPoints.contains(stop))
                icon = transferPin;

            drawPin(canvas, stop, icon);
        }
    }

    @Override
    protected void onReady() {
        super.onReady();
        // Applies any center stored by focusOn while the image was loading.
        focusOn(pendingCenter);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
