// Stand-in for the map SDK's (com.baidu.mapapi) OverlayOptions: describes an overlay to add to the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    /** Makes the overlay that BaiduMap.addOverlay puts on the map. */
    abstract Overlay createOverlay();
}
