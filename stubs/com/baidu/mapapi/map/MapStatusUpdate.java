// Stand-in for the map SDK's (com.baidu.mapapi) MapStatusUpdate: a change to apply to the map status.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    /** Unset parts (null target, NaN zoom) keep the map's current values. */
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
