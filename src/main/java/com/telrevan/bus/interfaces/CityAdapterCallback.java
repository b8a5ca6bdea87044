package com.telrevan.bus.interfaces;

import com.telrevan.bus.bean.CityEntity;

/**
 * Hands a chosen CityEntity back together with an int index.
 */
public interface CityAdapterCallback
{
    void resultBack(int i, CityEntity city);
}
