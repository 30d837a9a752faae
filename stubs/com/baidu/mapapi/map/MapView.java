// Stand-in for the map SDK's (com.baidu.mapapi) MapView: the view holding one BaiduMap; draws no tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap mMap = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    /** Nothing is rendered, so there is nothing to resume. */
    public void onResume() {
    }

    /** Nothing is rendered, so there is nothing to pause. */
    public void onPause() {
    }

    public void onDestroy() {
        mMap.clear();
    }

    /**
     * Takes every touch, as the map does; a release is a tap on the markers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drags and pinches do nothing here, whereas the SDK's map pans and zooms on them.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mMap.clickAt(event.getRawX(), event.getRawY());
        }
        return true;
    }
}
