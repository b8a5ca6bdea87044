/*
 * Callback that receives a city given as a plain string.
 */
package com.telrevan.bus.interfaces;

public interface UpdateCity
{
    public void update(String city);
}
