// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which cannot be had here:
// the description of an overlay, turned into one by BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay newOverlay();
}
