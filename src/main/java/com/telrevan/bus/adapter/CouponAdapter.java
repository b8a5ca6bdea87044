/*
 * Fills a ListView with coupon rows that show the coupon kind, description, validity range and
 * value. Each row is green with the normal background when the coupon is enabled and grey when it
 * is not. A type of "CASH" shows the cash amount and the cash marker; every other type is treated
 * as a discount and shows the discount times ten. Inflated rows are reused through a holder stored
 * in the view's tag.
 */
package com.telrevan.bus.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrevan.bus.R;
import com.telrevan.bus.bean.CouponEntity;

import java.util.List;

public class CouponAdapter extends BaseAdapter {
    private Context context;
    private List<CouponEntity> data;

    public CouponAdapter(Context context, List<CouponEntity> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0: data.size();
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A row is inflated and its views are looked up only when ListView offers no recycled
        // view. Later calls read the same lookups back from the tag.
        if (view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.coupon_item,viewGroup,false);
            holder.icon_q = (TextView) view.findViewById(R.id.icon_q);
            holder.icon_z = (TextView) view.findViewById(R.id.icon_zhe);
            holder.number = (TextView) view.findViewById(R.id.moneytv);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.express = (TextView) view.findViewById(R.id.express);
            holder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }

        holder.express.setText(data.get(position).getName());
        // The validity text is the label followed by the begin time, a tilde and the expire time,
        // all taken as given from the entity.
        holder.time.setText("有效期："+data.get(position).getBeginTIme()+"～"+data.get(position).getExpireTime());
        // Both branches set the background and all six text colours, because a recycled row may
        // still show the other state.
        if (data.get(position).isEnable()){
            view.setBackgroundResource(R.mipmap.img_youhuijuan);

            holder.name.setTextColor(Color.parseColor("#11AB78"));
            holder.time.setTextColor(Color.parseColor("#11AB78"));
            holder.express.setTextColor(Color.parseColor("#11AB78"));
            holder.icon_q.setTextColor(Color.parseColor("#11AB78"));
            holder.icon_z.setTextColor(Color.parseColor("#11AB78"));
            holder.number.setTextColor(Color.parseColor("#11AB78"));

        }else {
            view.setBackgroundResource(R.mipmap.img_youhuiquan_gray);
            holder.name.setTextColor(Color.parseColor("#99A29F"));
            holder.time.setTextColor(Color.parseColor("#99A29F"));
            holder.express.setTextColor(Color.parseColor("#99A29F"));
            holder.icon_q.setTextColor(Color.parseColor("#99A29F"));
            holder.icon_z.setTextColor(Color.parseColor("#99A29F"));
            holder.number.setTextColor(Color.parseColor("#99A29F"));
        }
        // equals is called on the type, so every coupon must have a non-null type.
        if (data.get(position).getType().equals("CASH")){
            holder.name.setText("现金券");
            // The two markers swap visibility in each branch so that a reused row never shows both
            // of them.
            holder.icon_q.setVisibility(View.VISIBLE);
            holder.icon_z.setVisibility(View.GONE);
            holder.number.setText(data.get(position).getCash());
        }else {
            holder.name.setText("折扣券");
            holder.icon_q.setVisibility(View.GONE);
            // For example, a discount string of "0.8" parses to 0.8f, times 10 gives 8.0, and the
            // row shows "8.0". A string that is not a number makes parseFloat throw.
            holder.icon_z.setVisibility(View.VISIBLE);
            //数字*10 //折扣
            holder.number.setText(Float.parseFloat(data.get(position).getDiscount())*10+"");
        }
        return view;
    }
    /**
     * Caches the six TextViews of one inflated row so that rebinding skips findViewById.
     */
    private class ViewHolder{
        public TextView icon_q;
        public TextView icon_z;
        public TextView number;
        public TextView name;
        public TextView time;
        public TextView express;

    }
}
