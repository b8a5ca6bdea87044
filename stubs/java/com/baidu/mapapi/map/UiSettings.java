// Stand-in for the Baidu Map SDK (not the real SDK): gesture switches, kept only.
package com.baidu.mapapi.map;

public class UiSettings {
    private boolean rotateGestures = true;
    private boolean overlookingGestures = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGestures = enabled;
    }
}
