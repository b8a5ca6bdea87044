// Stand-in for the Baidu Map SDK (not the real SDK): makes a camera move to a given status.
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
