package com.telrevan.bus.interfaces;

import com.telrevan.bus.bean.CityEntity;

/**
 * Hands a chosen CityEntity back with its position in the list.
 */
public interface CityAdapterCallback
{
    void resultBack(int position, CityEntity city);
}
