// Stand-in for the map SDK's (com.baidu.mapapi) BaiduMap: map status, overlays and listeners; nothing is drawn.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapDrawFrameCallback {
        /** gl is null: no frame is really drawn. */
        void onMapDrawFrame(GL10 gl, MapStatus status);
    }

    private final MapView mMapView;
    /** Starts on Beijing at zoom 12. */
    private MapStatus mStatus = new MapStatus(new LatLng(39.915, 116.404), 12);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private View mInfoWindowView;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapDrawFrameCallback mDrawFrameCallback;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public MapStatus getMapStatus() {
        return mStatus;
    }

    /**
     * Applies the update's target and zoom where set, then calls the draw-frame callback.
     */
    public void setMapStatus(MapStatusUpdate update) {
        MapStatus s = update.status;
        mStatus = new MapStatus(s.target != null ? s.target : mStatus.target,
                Float.isNaN(s.zoom) ? mStatus.zoom : s.zoom);
        // The callback runs once per setMapStatus here and gets no GL context, whereas the SDK
        // calls it for every frame it draws.
        if (mDrawFrameCallback != null) {
            mDrawFrameCallback.onMapDrawFrame(null, mStatus);
        }
    }

    /**
     * The current status with its target at the centre of the display.
     */
    public Projection getProjection() {
        DisplayMetrics dm = mMapView.getResources().getDisplayMetrics();
        return new Projection(mStatus, dm.widthPixels / 2, dm.heightPixels / 2);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        mOverlays.add(overlay);
        return overlay;
    }

    /**
     * Removes every overlay and the info window.
     */
    public void clear() {
        mOverlays.clear();
        if (mInfoWindowView != null) {
            mMapView.removeView(mInfoWindowView);
            mInfoWindowView = null;
        }
    }

    /**
     * Adds the window's view to the MapView, centred above its position; replaces any earlier one.
     */
    public void showInfoWindow(InfoWindow infoWindow) {
        if (mInfoWindowView != null) {
            mMapView.removeView(mInfoWindowView);
        }
        View view = infoWindow.view;
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        Point p = getProjection().toScreenLocation(infoWindow.position);
        int[] origin = new int[2];
        mMapView.getLocationOnScreen(origin);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = p.x - origin[0] - view.getMeasuredWidth() / 2;
        lp.topMargin = p.y - origin[1] + infoWindow.yOffset - view.getMeasuredHeight();
        mMapView.addView(view, lp);
        mInfoWindowView = view;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapDrawFrameCallback(OnMapDrawFrameCallback callback) {
        mDrawFrameCallback = callback;
    }

    /**
     * A tap at screen coordinates: the topmost marker whose icon covers it goes to the listener.
     */
    boolean clickAt(float x, float y) {
        if (mMarkerClickListener == null) {
            return false;
        }
        Projection projection = getProjection();
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (!(mOverlays.get(i) instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) mOverlays.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            int halfWidth = marker.icon.bitmap.getWidth() / 2;
            if (x >= p.x - halfWidth && x <= p.x + halfWidth
                    && y >= p.y - marker.icon.bitmap.getHeight() && y <= p.y) {
                return mMarkerClickListener.onMarkerClick(marker);
            }
        }
        return false;
    }
}
