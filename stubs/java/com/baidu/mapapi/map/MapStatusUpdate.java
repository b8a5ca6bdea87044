// Stand-in for the Baidu Map SDK (not the real SDK): a camera move, holding the target status.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
