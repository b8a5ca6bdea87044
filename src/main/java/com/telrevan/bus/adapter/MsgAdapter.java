/*
 * Fills a ListView with message rows, each showing the item's head image and a red dot only while
 * the item is unread. Images are loaded through ImageLoaderUtils into the row's ImageView.
 * Inflated rows are reused through a holder kept in the view's tag.
 */
package com.telrevan.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telrevan.bus.R;
import com.telrevan.bus.bean.NewsEntity;
import com.telrevan.bus.util.ImageLoaderUtils;

import java.util.List;

public class MsgAdapter extends BaseAdapter {
    private Context context;
    private List<NewsEntity> data;

    public MsgAdapter(Context context, List<NewsEntity> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int i) {
        // No item is exposed through the adapter, so code that needs the entity must index the
        // backing list.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.msg_item,viewGroup,false);
            holder.img = (ImageView)view.findViewById(R.id.msg_img);
            holder.red = view.findViewById(R.id.red_circle);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        // The image view is handed to the loader on every bind, so a reused row gets the current
        // item's image.
        ImageLoaderUtils.display(data.get(i).getHeadImg(),holder.img);
        // The dot is shown or hidden on every bind, because a recycled row may still carry the
        // previous item's visibility.
        if (!data.get(i).isHasRead()) {
            holder.red.setVisibility(View.VISIBLE);
        }else {
            holder.red.setVisibility(View.GONE);
        }
        return view;
    }

    private class ViewHolder{
        public ImageView img;
        public View red;
    }
}
