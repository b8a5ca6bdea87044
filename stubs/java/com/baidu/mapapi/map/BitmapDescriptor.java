// Stand-in for the Baidu Map SDK (not the real SDK): the type of a marker image; carries nothing.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
