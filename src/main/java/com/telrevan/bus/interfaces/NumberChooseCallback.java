package com.telrevan.bus.interfaces;

/**
 * Reports the number that the NumberChoose with this id now shows, and whether it was held at its
 * maximum.
 */
public interface NumberChooseCallback {
    void resultBack(int id, int number, boolean isFull);
}
