// Stand-in for the Baidu Map SDK (not the real SDK): the map's state (centre, zoom, overlays,
// location data, flags) and its listeners. A camera move reports start and finish on the main looper.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<OverlayOptions> overlays = new ArrayList<>();
    private LatLng centre = new LatLng(39.915, 116.404);
    private float zoom = 12f;
    private OnMapStatusChangeListener statusListener;
    private OnMapClickListener clickListener;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;
    private boolean myLocationEnabled;
    private boolean heatMapEnabled;
    private boolean trafficEnabled;
    private int mapType = MAP_TYPE_NORMAL;

    BaiduMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setBaiduHeatMapEnabled(boolean enabled) {
        heatMapEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void clear() {
        overlays.clear();
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    /** Moves the centre at once, then reports start and finish on the main looper, as when the camera stops. */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update == null || update.status == null) {
            return;
        }
        if (update.status.target != null) {
            centre = update.status.target;
        }
        zoom = update.status.zoom;
        final MapStatus now = new MapStatus(centre, zoom);
        // The real SDK moves the camera over time and calls onMapStatusChange along the way. This
        // stub never calls onMapStatusChange, and start and finish arrive together in one posted
        // callback.
        handler.post(() -> {
            OnMapStatusChangeListener l = statusListener;
            if (l != null) {
                l.onMapStatusChangeStart(now);
                l.onMapStatusChangeFinish(now);
            }
        });
    }

    void click() {
        if (clickListener != null) {
            clickListener.onMapClick(centre);
        }
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        statusListener = null;
        clickListener = null;
    }
}
