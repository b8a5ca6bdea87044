/*
 * An ImageView used as a checkbox whose picture switches between two image resources taken from
 * XML attributes. init reads the images, the starting state and the auto and enable flags, draws
 * the starting image, and attaches a click listener only when the box is enabled. Clicks go
 * through changeState, which flips state, tells the BoxCallback about a real change and redraws.
 * setChecked changes state from code without any callback.
 */
package com.telrevan.bus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.telrevan.bus.R;
import com.telrevan.bus.interfaces.BoxCallback;

/**
 * ImageView实现复选框
 *
 */

public class ImageViewCheckBox extends ImageView {
    private int uncheckedRes, checkedRes;//复选框两种状态，以及对应的图片
    private boolean state = false;//复选框的状态,默认false
    /**
     * Kept equal to state in init, changeState and setChecked, so changeState calls back only when
     * the new state differs from it.
     */
    private boolean lastState = state;//最后的状态
    /**
     * When true each click toggles the box; when false a click can only check it, so the user
     * cannot clear it.
     */
    private boolean auto = false;//设置一点击就改变状态，默认false
    /**
     * Read only in init: a disabled box never gets a click listener, so clicks do nothing.
     */
    private boolean enable = true;//复选框默认为有效
    private BoxCallback callback = null;

    public ImageViewCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageViewCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setBoxCallback(BoxCallback callback) {
        this.callback = callback;
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ImageViewCheckBox);
        uncheckedRes = typedArray.getResourceId(
                R.styleable.ImageViewCheckBox_box_unchecked,
                R.mipmap.ic_launcher);
        checkedRes = typedArray.getResourceId(
                R.styleable.ImageViewCheckBox_box_checked, R.mipmap.ic_launcher);
        state = typedArray.getBoolean(
                R.styleable.ImageViewCheckBox_box_state, false);
        auto = typedArray.getBoolean(R.styleable.ImageViewCheckBox_box_auto,
                false);
        enable = typedArray.getBoolean(R.styleable.ImageViewCheckBox_box_enable,
                true);
        lastState = state;
        typedArray.recycle();
        if (state) {
            setImageResource(checkedRes);
        } else {
            setImageResource(uncheckedRes);
        }
        if (enable) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With auto off, a click on a checked box changes nothing and fires no
                    // callback.
                    if (auto) {
                        changeState();
                    } else if (!state) {
                        changeState();
                    }
                }
            });
        }
    }

    private void changeState() {
        state = !state;
        if (state != lastState) {
            lastState = state;
            if (callback != null) {
                callback.onChange(this);
            }
        }
        changeDrawable();
    }

    /**
     * lastState is updated too, so a change made here never reaches the callback.
     */
    public void setChecked(boolean isChecked) {
        state = isChecked;
        lastState = state;
        changeDrawable();
    }

    /**
     * @return state
     */
    public boolean isChecked() {
        return state;
    }

    //使图片与state统一
    private void changeDrawable() {
        if (state) {
            setImageResource(checkedRes);
        } else {
            setImageResource(uncheckedRes);
        }
    }
}
