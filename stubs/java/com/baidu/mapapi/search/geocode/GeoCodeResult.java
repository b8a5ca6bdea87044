// Stand-in for the Baidu Search SDK (not the real SDK): a forward geocode result; never produced here.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
