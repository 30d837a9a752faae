// Stand-in for the Baidu map SDK's MapStatusUpdate: a change to apply to the map status.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    /** Unset parts (null target, NaN zoom) keep the map's current values. */
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
