/*
 * Single-method callback that hands over an ImageViewCheckBox on change.
 */
package com.telrevan.bus.interfaces;

import com.telrevan.bus.widgets.ImageViewCheckBox;

public interface BoxCallback
{
    void onChange(ImageViewCheckBox checkbox);
}
