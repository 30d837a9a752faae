// Stand-in for the map SDK's (com.baidu.mapapi) Overlay: base of everything BaiduMap.addOverlay puts on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
