/*
 * Confirm callback; DialogUtil passes an index and the chosen label string.
 */
package com.telrevan.bus.interfaces;

public interface DialogCallback {
	void sureBack(int index, Object obj);
}
