// Stand-in for the Baidu Map SDK (not the real SDK): base type of what can be added to the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
