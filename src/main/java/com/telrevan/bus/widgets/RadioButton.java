/*
 * A TextView used as a selectable option that switches its background and text colour between a
 * checked pair and an unchecked pair taken from XML attributes. init reads these with the starting
 * state and the auto flag, applies the look and always attaches a click listener. A click goes to
 * changeState, which flips state, redraws and calls RadioCallback.onRadioClick only when the
 * result is checked. setChecked changes state without a callback, so a callback can clear the
 * other buttons of a group without loops.
 */
package com.telrevan.bus.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.interfaces.RadioCallback;

/**
 * TextView实现复选框
 */

public class RadioButton extends TextView {
    private int uncheckedRes, checkedRes;//复选框两种状态，以及对应的背景
    private int uncheck_color, check_color;//两种状态的文字颜色
    private boolean state = false;//复选框的状态
    private boolean lastState = state;
    private boolean auto = false;
    private RadioCallback callback;

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init overwrites this with the radio_state attribute.
        state = false;
        init(context, attrs);
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state = false;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RadioButton);
        // Unset backgrounds are 0, no background.
        checkedRes = typedArray.getResourceId(
                R.styleable.RadioButton_radio_checked_bg, 0);
        uncheckedRes = typedArray.getResourceId(
                R.styleable.RadioButton_radio_unchecked_bg, 0);

        // Both colours default to black, so without these attributes the text colour never
        // changes.
        uncheck_color = typedArray.getColor(
                R.styleable.RadioButton_radio_unchecked_color, Color.BLACK);
        check_color = typedArray.getColor(
                R.styleable.RadioButton_radio_checked_color, Color.BLACK);
        state = typedArray
                .getBoolean(R.styleable.RadioButton_radio_state, false);
        auto = typedArray.getBoolean(R.styleable.RadioButton_radio_auto,
                false);
        lastState = state;
        typedArray.recycle();
        if (state) {
            setBackgroundResource(checkedRes);
            setTextColor(check_color);
        } else {
            setBackgroundResource(uncheckedRes);
            setTextColor(uncheck_color);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With auto off, clicking a checked button does nothing; only setChecked(false)
                // can clear it.
                if (auto) {
                    changeState();
                } else if (!state) {
                    changeState();
                }
            }
        });
    }

    private void changeState() {
        state = !state;
        changeDrawable();
        // Unchecking through an auto click is silent; only a change to checked is reported.
        if (callback != null && state)
            callback.onRadioClick(this);
    }

    /**
     * There is no check against the current state, so the look is redrawn even when nothing
     * changed.
     */
    public void setChecked(boolean isChecked) {
        state = isChecked;
        changeDrawable();
    }

    public void setCallback(RadioCallback callback) {
        this.callback = callback;
    }

    //使背景和文字颜色与state统一
    private void changeDrawable() {
        if (state) {
            setBackgroundResource(checkedRes);
            setTextColor(check_color);
        } else {
            setBackgroundResource(uncheckedRes);
            setTextColor(uncheck_color);
        }
    }
}
