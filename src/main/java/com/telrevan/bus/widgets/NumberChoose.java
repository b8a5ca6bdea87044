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

/**
 * R.id.jia adds one and R.id.jian subtracts one from the number shown in R.id.cc, within
 * minNumber..maxNumber.
 */
public class NumberChoose extends FrameLayout {
    private NumberChooseCallback callback;
    private Context context;
    private TextView numberTv;

    public NumberChoose(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        initView(paramContext);
    }

    public NumberChoose(Context paramContext, AttributeSet paramAttributeSet,
                        int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        initView(paramContext);
    }

    private View.OnClickListener ls = new View.OnClickListener() {
        public void onClick(View paramAnonymousView) {
            // The jian case returns early. The jia case falls out of the switch into the increment
            // below, and any other id returns.
            switch (paramAnonymousView.getId()) {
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
     * Both bounds start at 1, so every value clamps to 1 until setMax raises the upper bound.
     */
    private int maxNumber = 1;
    private int minNumber = 1;
    private int number = minNumber;

    private void initView(Context paramContext) {
        this.context = paramContext;
        View localView = LayoutInflater.from(paramContext).inflate(
                R.layout.number_choose_layout, null);
        addView(localView);
        this.numberTv = ((TextView) localView.findViewById(R.id.cc));
        findViewById(R.id.jia).setOnClickListener(this.ls);
        findViewById(R.id.jian).setOnClickListener(this.ls);
        setNumber(this.number);
    }

    public int getNumber() {
        // The text view is the source of truth, and non-numeric text throws NumberFormatException.
        this.number = Integer.parseInt(this.numberTv.getText().toString()
                .trim());
        return this.number;
    }

    public void setCallback(NumberChooseCallback paramNumberChooseCallback) {
        this.callback = paramNumberChooseCallback;
    }

    /**
     * Lowering the max below the current number rewrites it without a callback. A max below
     * minNumber becomes minNumber.
     */
    public void setMax(int paramInt) {
        if (this.number > paramInt) {
            this.number = paramInt;
            this.numberTv.setText("" + paramInt);
        }
        if (paramInt < this.minNumber) {
            this.maxNumber = this.minNumber;
        } else {
            this.maxNumber = paramInt;
        }
    }

    public void setMin(int paramInt) {
        // A min above maxNumber keeps the old min, and anything below 1 becomes 1. The current
        // number is not adjusted.
        if (paramInt > this.maxNumber) {
            paramInt = this.minNumber;
        }
        if (paramInt < 1) {
            paramInt = 1;
        }
        this.minNumber = paramInt;
    }

    /**
     * Values are clamped into min..max, and the callback can fire twice. For example, with max 5,
     * setNumber(7) shows 5 and reports (id,5,true) then (id,5,false). Below min a toast shows and
     * both reports pass false.
     */
    public void setNumber(int paramInt) {
        if (paramInt > this.maxNumber) {
            paramInt = this.maxNumber;
            this.number = paramInt;
            this.numberTv.setText("" + paramInt);
            if (this.callback != null) {
                this.callback.resultBack(getId(), this.number, true);
            }
        }
        if (paramInt < this.minNumber) {
            paramInt = this.minNumber;
            ToastUtil.showToast(this.context, "已经是最小值");
            this.number = paramInt;
            this.numberTv.setText("" + paramInt);
            if (this.callback != null) {
                this.callback.resultBack(getId(), this.number, false);
            }
        }
        this.number = paramInt;
        this.numberTv.setText("" + paramInt);
        if (this.callback != null) {
            this.callback.resultBack(getId(), this.number, false);
        }
    }
}
