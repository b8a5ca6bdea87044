/*
 * Keeps at most one head image pop-up: showHeadImgDialog first closes any earlier one through
 * DissmissWindow, then inflates the two-choice layout. Both choices get the caller's listener, and
 * the pop-up drops below the anchor.
 */
package com.telrevan.bus.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.telrevan.bus.R;

/**
 * 头像来源选择弹窗：拍照(paizhao) 或 相册(xiangce)
 */
public class PulldowUtil {
    private static PopupWindow window;

    public static void showHeadImgDialog(Activity activity, View anchor, View.OnClickListener listener) {
        DissmissWindow();
        View view = activity.getLayoutInflater().inflate(R.layout.popup_head_img, null);
        view.findViewById(R.id.paizhao).setOnClickListener(listener);
        view.findViewById(R.id.xiangce).setOnClickListener(listener);
        // The last argument makes the pop-up focusable, so it receives key events such as back
        // while shown.
        window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.showAsDropDown(anchor);
    }

    public static void DissmissWindow() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        window = null;
    }
}
