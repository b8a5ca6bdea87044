// Stand-in for the Baidu Search SDK (not the real SDK): an indoor search result; never produced here.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
