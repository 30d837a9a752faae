// Stand-in for the map SDK's (com.baidu.mapapi) Projection: converts between screen points and positions.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Web-Mercator with 256-pixel tiles: the world is 256 * 2^zoom pixels wide. The status target
 * sits at the screen centre given at construction.
 */
public final class Projection {

    private final double mWorldSize;
    private final double mTargetX, mTargetY;
    private final int mCenterX, mCenterY;

    Projection(MapStatus status, int centerX, int centerY) {
        mWorldSize = 256 * Math.pow(2, status.zoom);
        mTargetX = worldX(status.target);
        mTargetY = worldY(status.target);
        mCenterX = centerX;
        mCenterY = centerY;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mTargetX + point.x - mCenterX;
        double y = mTargetY + point.y - mCenterY;
        double longitude = x / mWorldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mWorldSize))));
        return new LatLng(latitude, longitude);
    }

    public Point toScreenLocation(LatLng position) {
        return new Point((int) Math.round(worldX(position) - mTargetX + mCenterX),
                (int) Math.round(worldY(position) - mTargetY + mCenterY));
    }

    private double worldX(LatLng position) {
        return (position.longitude + 180) / 360 * mWorldSize;
    }

    private double worldY(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorldSize;
    }
}
