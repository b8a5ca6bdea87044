/*
 * A counter widget that inflates number_choose_layout, shows the value in the cc TextView and
 * steps it by one with the jia and jian views. Each step goes through setNumber, which clamps the
 * value to minNumber..maxNumber, writes the text and reports id, value and a flag to the
 * NumberChooseCallback. Both bounds start at 1, so the value stays 1 until setMax raises the top.
 * setMin compares against the current maximum, so setMax has to come first when raising the
 * minimum.
 */
package com.telrevan.bus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.interfaces.NumberChooseCallback;
import com.telrevan.bus.util.ToastUtil;

public class NumberChoose extends FrameLayout {
    private NumberChooseCallback callback;
    private Context context;
    private TextView numberTv;

    public NumberChoose(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NumberChoose(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The value is moved before it is checked, so a jian click at the minimum passes min-1 to
     * setNumber, which puts it back; jia falls out of the switch to the increment.
     */
    private View.OnClickListener ls = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                default:
                    return;
                case R.id.jian:
                    NumberChoose.this.number--;
                    NumberChoose.this.setNumber(NumberChoose.this.number);
                    return;
                case R.id.jia:
            }
            NumberChoose.this.number++;
            NumberChoose.this.setNumber(NumberChoose.this.number);
        }
    };
    /**
     * These initialisers run before the constructor body, so initView sees number = 1.
     */
    private int maxNumber = 1;
    private int minNumber = 1;
    private int number = minNumber;

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(
                R.layout.number_choose_layout, null);
        addView(view);
        this.numberTv = ((TextView) view.findViewById(R.id.cc));
        findViewById(R.id.jia).setOnClickListener(this.ls);
        findViewById(R.id.jian).setOnClickListener(this.ls);
        // This first call shows "1"; no callback is set yet, so nobody is told.
        setNumber(this.number);
    }

    public int getNumber() {
        // Re-reads the shown text instead of trusting the field, and parseInt throws if the text
        // is not a whole number.
        this.number = Integer.parseInt(this.numberTv.getText().toString()
                .trim());
        return this.number;
    }

    public void setCallback(NumberChooseCallback callback) {
        this.callback = callback;
    }

    /**
     * The current value is cut down to max before max itself is compared with minNumber.
     */
    public void setMax(int max) {
        if (this.number > max) {
            this.number = max;
            this.numberTv.setText("" + max);
        }
        if (max < this.minNumber) {
            this.maxNumber = this.minNumber;
        } else {
            this.maxNumber = max;
        }
    }

    /**
     * With a maximum of 5, setMin(8) keeps the old minimum and setMin(0) gives 1; the current
     * value is not moved.
     */
    public void setMin(int min) {
        if (min > this.maxNumber) {
            min = this.minNumber;
        }
        if (min < 1) {
            min = 1;
        }
        this.minNumber = min;
    }

    /**
     * With a maximum of 5, setNumber(7) shows 5 and reports (id, 5, true), then falls through and
     * reports (id, 5, false) again. A value below the minimum shows a toast and is also reported
     * twice, both times with false.
     */
    public void setNumber(int number) {
        if (number > this.maxNumber) {
            number = this.maxNumber;
            this.number = number;
            this.numberTv.setText("" + number);
            if (this.callback != null) {
                this.callback.resultBack(getId(), this.number, true);
            }
        }
        if (number < this.minNumber) {
            number = this.minNumber;
            ToastUtil.showToast(this.context, "已经是最小值");
            this.number = number;
            this.numberTv.setText("" + number);
            if (this.callback != null) {
                this.callback.resultBack(getId(), this.number, false);
            }
        }
        this.number = number;
        this.numberTv.setText("" + number);
        if (this.callback != null) {
            this.callback.resultBack(getId(), this.number, false);
        }
    }
}
