// Stand-in for the map SDK's (com.baidu.mapapi) MapStatusUpdateFactory: makes MapStatusUpdate objects.
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
