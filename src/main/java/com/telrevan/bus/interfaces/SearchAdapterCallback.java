/*
 * Callback that returns a PlaceEntity together with its list position.
 */
package com.telrevan.bus.interfaces;

import com.telrevan.bus.bean.PlaceEntity;

public interface SearchAdapterCallback {
    void backResult(int postion, PlaceEntity place);
}
