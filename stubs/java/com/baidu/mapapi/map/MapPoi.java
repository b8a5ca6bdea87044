// Stand-in for the Baidu Map SDK (not the real SDK): the type of a tapped map POI; never produced here.
package com.baidu.mapapi.map;

public class MapPoi {
}
