/*
 * Fills a ListView with order rows showing the serial, the start and end addresses, the travel
 * time, the amount paid and a status label. The numeric order status selects the label's colour
 * and a fixed prefix, and the server's status description follows that prefix. Inflated rows are
 * reused through a holder kept in the view's tag.
 */
package com.telrevan.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.bean.OrderEntity;

import java.util.ArrayList;
import java.util.List;

public class JourneyAdapter extends BaseAdapter{
    /**
     * The constructor replaces this empty list with its argument, which may be null; getCount then
     * reports zero rows.
     */
    private List<OrderEntity> data = new ArrayList<>();
    private Context context;

    public JourneyAdapter(Context context,List<OrderEntity> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A row is inflated only when no recycled view is given, and its TextViews are then cached
        // in the tag for reuse.
        if (view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.journey_item,viewGroup,false);
            holder.state = (TextView) view.findViewById(R.id.state);
            holder.money = (TextView) view.findViewById(R.id.money);
            holder.from = (TextView) view.findViewById(R.id.start);
            holder.to = (TextView) view.findViewById(R.id.end);
            holder.orderNo = (TextView) view.findViewById(R.id.orderSn);
            holder.time = (TextView) view.findViewById(R.id.time);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }

        // 订单状态：1待支付2未出行3执行中4已结束

        int status = data.get(i).getOrderStatus();

        holder.orderNo.setText("订单编号："+data.get(i).getOrderSerial());
        holder.from.setText(data.get(i).getFromPlaceAddress());
        holder.to.setText(data.get(i).getToPlaceAddress());
        holder.time.setText("出行时间："+data.get(i).getTime());
        // The amount is appended after the currency sign as returned, with no formatting.
        holder.money.setText("¥"+data.get(i).getPaidMoney());

        holder = (ViewHolder) view.getTag();
        // The status description is shown after the prefix, or on its own for statuses outside 1
        // to 4.
        String name = data.get(i).getStatusDesc();
        // For statuses 1 to 4 the description follows a fixed prefix; for 10 and any other status
        // it stands alone in grey.
        if (status == 1){
            // For example, status 1 with the description "D" shows the pending-payment prefix, a
            // middle dot and "D", in red.
            holder.state.setTextColor(context.getResources().getColor(R.color.red_FF5B45));
            holder.state.setText("待支付·"+name);
        }else if (status == 2){
            holder.state.setTextColor(context.getResources().getColor(R.color.themeColor));
            holder.state.setText("未出行·"+name);
        }else if (status == 3){
            holder.state.setTextColor(context.getResources().getColor(R.color.themeColor));
            holder.state.setText("执行中·"+name);
        }else if (status == 4){
            holder.state.setTextColor(context.getResources().getColor(R.color.text_F2B10F));
            holder.state.setText("订单已结束·"+name);
        }else{
            // Every branch sets both the colour and the text, so a recycled row never keeps the
            // previous order's status look.
            holder.state.setTextColor(context.getResources().getColor(R.color.text_959595));
            holder.state.setText(name);
        }
        return view;
    }

    /**
     * Caches the six TextViews of one inflated row.
     */
    private class ViewHolder{
        public TextView state;
        public TextView money;
        public TextView from;
        public TextView to;
        public TextView orderNo;
        public TextView time;
    }
}
