/*
 * A ListView turned into a picker whose height is fixed to wheelSize rows, with wheelSize/2 blank
 * rows padded at each end. The label in the middle row is the selection. When scrolling stops, the
 * listener snaps to the nearest whole row through setSelection, which records the index and posts
 * the stop callback. dispatchDraw marks the middle row with two theme-coloured lines.
 */
package com.telrevan.bus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：显示 wheelSize 行，中间一行为选中项，停止滚动时回调
 */
public class CycleWheelView extends ListView {
    private List<String> labels = new ArrayList<>();
    private int wheelSize = 3;
    private int itemHeight;
    private int selection = 0;
    private ScrollStopCallback callback;
    private final Paint linePaint = new Paint();

    public CycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One row height shared by onMeasure, dispatchDraw and the row views, so the lines frame
        // exactly one row.
        itemHeight = DeviceUtil.dp2Px(context, 40);
        linePaint.setColor(getResources().getColor(R.color.themeColor));
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setAdapter(adapter);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_IDLE && getChildCount() > 0) {
                    View first = getChildAt(0);
                    int position = getFirstVisiblePosition();
                    // If more than half of the top row is scrolled off, the next row is nearer the
                    // middle: with 40-pixel rows and the top at -25, 25 > 20 moves one row on,
                    // while at -15 it stays.
                    if (-first.getTop() > first.getHeight() / 2) {
                        position++;
                    }
                    // Because of the leading blanks, the adapter position of the top row equals
                    // the index of the label in the middle.
                    setSelection(Math.min(position, labels.size() - 1));
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    /**
     * 显示的行数，须为奇数
     */
    public void setWheelSize(int wheelSize) throws CycleWheelViewException {
        // An even count has no single middle row; 3 gives one row above the selection and one
        // below.
        if (wheelSize < 1 || wheelSize % 2 == 0) {
            throw new CycleWheelViewException("Wheel size must be an odd number");
        }
        this.wheelSize = wheelSize;
        adapter.notifyDataSetChanged();
        requestLayout();
    }

    public void setLabels(List<String> labels) {
        this.labels = labels == null ? new ArrayList<String>() : labels;
        adapter.notifyDataSetChanged();
        setSelection(0);
    }

    public String getSelectLabel() {
        return labels.isEmpty() ? "" : labels.get(selection);
    }

    /**
     * 中间一行的序号
     */
    public int getSelection() {
        return selection;
    }

    /**
     * 将序号为 position 的项滚到中间，停止后回调
     */
    @Override
    public void setSelection(int position) {
        // ListView.setSelection puts that adapter position at the top, so with wheelSize/2 blanks
        // first, label index position lands in the middle; negatives become 0.
        selection = Math.max(0, position);
        super.setSelection(selection);
        // Posted so the callback runs after the list has taken the new position; it fires on every
        // call, including the one from setLabels.
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.doEvent();
                }
            }
        });
    }

    public void setScrollStopCallback(ScrollStopCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly wheelSize rows whatever the layout asks for: 3 rows of 40dp
        // at density 2 is 240 pixels.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * wheelSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int top = itemHeight * (wheelSize / 2);
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }

    /**
     * 首尾各留 wheelSize/2 个空行，使第一项和最后一项都能滚到中间
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // For 5 labels and wheelSize 3 the count is 5 + 1 * 2 = 7 rows.
            return labels.size() + wheelSize / 2 * 2;
        }

        @Override
        public Object getItem(int position) {
            // Shifts back by the leading padding: with wheelSize 3 and 5 labels, positions 0 and 6
            // are blank and position 1 is label 0.
            int index = position - wheelSize / 2;
            return index >= 0 && index < labels.size() ? labels.get(index) : "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled views are always TextViews made here, so only a new one needs styling and
            // the fixed row height.
            TextView text = (TextView) view;
            if (text == null) {
                text = new TextView(getContext());
                text.setGravity(Gravity.CENTER);
                text.setTextColor(getResources().getColor(R.color.text_334640));
                text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            }
            text.setText((String) getItem(position));
            return text;
        }
    };

    public interface ScrollStopCallback {
        void doEvent();
    }

    public static class CycleWheelViewException extends Exception {
        public CycleWheelViewException(String message) {
            super(message);
        }
    }
}
