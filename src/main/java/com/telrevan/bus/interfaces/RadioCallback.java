/*
 * Callback that receives the RadioButton a click was reported for.
 */
package com.telrevan.bus.interfaces;

import com.telrevan.bus.widgets.RadioButton;

public interface RadioCallback {
    void onRadioClick(RadioButton radioButton);
}
