/*
 * Picks the open city whose boundary polygon contains a map point, using the Baidu SDK containment
 * test. getValideCity walks the list in order, turns each city's area into points with getPts,
 * tests them with isValide and returns the first hit.
 */
package com.telrevan.bus.util;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.telrevan.bus.bean.CityEntity;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapUtils {
    public static List<LatLng> getPts(List<CityEntity.AreaEntity> mAreas) {
        List<LatLng> pts = new ArrayList<>();
        for (int i = 0; i < mAreas.size(); i++) {
            // LatLng takes latitude first, so y goes in as latitude and x as longitude.
            pts.add(new LatLng(mAreas.get(i).getY(), mAreas.get(i).getX()));
        }
        return pts;
    }

    public static CityEntity getValideCity(List<Object> mOpenCities, LatLng mCenter) {
        for (int i = 0; i < mOpenCities.size(); i++) {
            try {
                // Entries that fail the cast or throw are skipped; a null result means no polygon
                // held the point.
                CityEntity city = (CityEntity) mOpenCities.get(i);
                if (isValide(getPts(city.getArea()), mCenter)) {
                    return city;
                }
            } catch (Exception ee) {
            }
        }
        return null;
    }

    public static boolean isValide(List<LatLng> ptList, LatLng mCenter) {
        return SpatialRelationUtil.isPolygonContainsPoint(ptList, mCenter);
    }
}
