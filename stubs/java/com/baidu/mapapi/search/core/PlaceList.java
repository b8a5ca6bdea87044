// Stand-in only, not part of the Baidu Search SDK: the small place list that PoiSearch and GeoCoder
// answer from, read once from the resource com/baidu/mapapi/search/places.json
// (a JSON array of {name, address, city, x = longitude, y = latitude}).
package com.baidu.mapapi.search.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceList {
    private static List<PoiInfo> places;

    private PlaceList() {
    }

    private static synchronized List<PoiInfo> all() {
        if (places == null) {
            List<PoiInfo> list = new ArrayList<>();
            try (InputStream in = PlaceList.class.getResourceAsStream("/com/baidu/mapapi/search/places.json")) {
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    JSONArray array = JSON.parseArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        PoiInfo p = new PoiInfo();
                        p.name = o.getString("name");
                        p.address = o.getString("address");
                        p.city = o.getString("city");
                        p.location = new LatLng(o.getDoubleValue("y"), o.getDoubleValue("x"));
                        list.add(p);
                    }
                }
            } catch (IOException e) {
                // an unreadable list answers nothing
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** Places of the city (a trailing 市 ignored) whose name or address contains the keyword. */
    public static List<PoiInfo> search(String city, String keyword) {
        String c = trimCity(city);
        String k = keyword == null ? "" : keyword;
        List<PoiInfo> found = new ArrayList<>();
        for (PoiInfo p : all()) {
            if (c.equals(trimCity(p.city))
                    && ((p.name != null && p.name.contains(k)) || (p.address != null && p.address.contains(k)))) {
                found.add(p);
            }
        }
        return found;
    }

    /** The place nearest to the point, or null when there is none. */
    public static PoiInfo nearest(LatLng point) {
        if (point == null) {
            return null;
        }
        PoiInfo best = null;
        double bestDist = Double.MAX_VALUE;
        for (PoiInfo p : all()) {
            double dLat = p.location.latitude - point.latitude;
            double dLng = p.location.longitude - point.longitude;
            double dist = dLat * dLat + dLng * dLng;
            if (dist < bestDist) {
                bestDist = dist;
                best = p;
            }
        }
        return best;
    }

    private static String trimCity(String city) {
        if (city == null) {
            return "";
        }
        String c = city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }
}
