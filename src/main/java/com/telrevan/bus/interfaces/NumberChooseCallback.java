package com.telrevan.bus.interfaces;

/**
 * Reports a number chosen at a position, plus a boolean flag.
 */
public interface NumberChooseCallback {
    void resultBack(int position, int number, boolean is);
}
